/*
 * Stand-in for Realm Java (io.realm), which needs native libraries and a bytecode plug-in that
 * this JVM cannot run: the base class of the stored models.
 */
package io.realm;

public abstract class RealmObject {
}
