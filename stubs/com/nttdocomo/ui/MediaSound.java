// Stand-in for the phone's runtime (DoJa): a sound resource.
package com.nttdocomo.ui;

public interface MediaSound extends MediaResource {
}
