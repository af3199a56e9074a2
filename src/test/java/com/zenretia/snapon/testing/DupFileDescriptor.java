package com.zenretia.snapon.testing;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric leaves libcore's dup unimplemented (it gives null), and ExifInterface(FileDescriptor)
 * reads from a dup of a seekable descriptor. On the JVM the descriptor itself serves as its copy.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class DupFileDescriptor extends ShadowLinux {

    @Implementation
    protected FileDescriptor dup(FileDescriptor fd) {
        return fd;
    }
}
