/*
 * The modes that the stream mode setting can name; STREAM is the only one.
 */
package com.velneto.chebbilal;

/**
 * How remote tracks are played: STREAM plays them from the network as they arrive.
 */
enum StreamMode {
	STREAM
}
