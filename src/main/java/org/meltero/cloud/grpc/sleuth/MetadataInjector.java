/*
 * Empty class that declares no fields, constructors or methods.
 */
package org.meltero.cloud.grpc.sleuth;

public class MetadataInjector {
}
