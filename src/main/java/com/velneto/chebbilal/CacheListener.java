package com.velneto.chebbilal;

/**
 * Marks the component that owns the audio cache records and answers for them.
 */
interface CacheListener {
}
