/*
 * Abstract base whose subclasses build a Milo Namespace from a given NamespaceContext.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import org.eclipse.milo.opcua.sdk.server.Namespace

abstract class NamespaceType(typeId: String, nameKey: String, descriptionKey: String) {
    abstract fun createNamespace(context: NamespaceContext): Namespace
}
