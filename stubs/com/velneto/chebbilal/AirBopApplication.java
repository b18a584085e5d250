// Stand-in for the AirBop push client's Application class, which is not served by any registry.
// The push service itself is not rebuilt: this is a plain Application so that AndromoApplication
// runs as it would on top of the real one.
package com.velneto.chebbilal;

import android.app.Application;

public class AirBopApplication extends Application {
}
