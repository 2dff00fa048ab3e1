/*
 * Classifies a device from its firmware string using static tests that keep no state. Each test
 * compares the characters at indexes 2 to 5, and some tests also the first six characters, with
 * fixed codes. Every test returns false for null. The tests are independent, and one string can
 * pass several of them; for example, isCameraE and isCameraPT compare with the same code.
 */
package com.melsatra.app;

public class DeviceType {

    public static boolean isDoorBell(String currentFirmware) {
        // A null firmware gives false, but a non-null string shorter than six characters makes
        // substring throw StringIndexOutOfBoundsException. For "AB0109XY", characters 2 to 5 are
        // "0109", so the result is true.
        if (currentFirmware != null && currentFirmware.substring(2, 6).equals("0109")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCameraIII(String currentFirmware) {
        // "080009..." passes through its prefix, and because its characters 2 to 5 are "0009" it
        // also passes isAwoxCam.
        if (currentFirmware != null && (currentFirmware.substring(2, 6).equals("0011")
                || currentFirmware.substring(0, 6).equals("080008")
                || currentFirmware.substring(0, 6).equals("080009")
                || currentFirmware.substring(0, 6).equals("080011"))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCameraII(String currentFirmware) {
        if (currentFirmware != null && (currentFirmware.substring(2, 6).equals("0006") || currentFirmware.substring(2, 6).equals("0208") || currentFirmware.substring(0, 6).equals("010008") || currentFirmware.substring(0, 6).equals("010006"))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAwoxCam(String currentFirmware) {
        if (currentFirmware != null && currentFirmware.substring(2, 6).equals("0009")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCameraE(String currentFirmware) {
        if (currentFirmware != null && currentFirmware.substring(2, 6).equals("0108")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNightWatch(String currentFirmware) {
        if (currentFirmware != null && currentFirmware.substring(2, 6).equals("0110")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCameraPT(String currentFirmware) {
        if (currentFirmware != null && currentFirmware.substring(2, 6).equals("0108")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCameraI(String currentFirmware) {
        if (currentFirmware != null && currentFirmware.substring(2, 6).equals("0005")) {
            return true;
        } else {
            return false;
        }
    }

}
