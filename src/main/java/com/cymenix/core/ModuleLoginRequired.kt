/*
 * An unchecked exception that holds only a message and adds nothing else.
 */
package com.cymenix.core

class ModuleLoginRequired(message: String) : RuntimeException(message)
