/*
 * The security provider setup that ComponentInitializer installs for 002: the same BouncyCastle
 * registration as 001's BouncyCastleSetup.
 */
package com.zenrodor.java.ui.util.platform;

import com.zenrodor.java.ui.util.dialogs.BouncyCastleSetup;

public class DeviceBridgeImpl extends BouncyCastleSetup {
}
