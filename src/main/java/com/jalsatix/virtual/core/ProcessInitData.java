package com.jalsatix.virtual.core;

/**
 * What OnProcessInitializer2 hands the host app about a starting process. No caller reads a field
 * of it yet.
 */
public class ProcessInitData {
}
