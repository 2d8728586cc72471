package com.jalsatix.virtual.models;

/**
 * The device identity that the sandbox shows a guest app (HostEnvironment.getPhoneInfo). No caller
 * reads a field of it yet.
 */
public class PhoneInfo {
}
