// Stand-in for the banner ad SDK's Ad type (not the real library): the parameter type of AdListener's callbacks.
package com.google.ads;

public interface Ad {
}
