/*
 * Category shown by its name, where equality and hashing use both id and name.
 */
package com.evririo.projects.data

class DivisionCategory(val id: Int, val name: String) {
	override fun toString(): String {
		return name
	}

	override fun equals(other: Any?): Boolean {
		return this === other || other is DivisionCategory && id == other.id && name == other.name
	}

	override fun hashCode(): Int {
		var result = id
		// The hash combines both fields, consistent with equals.
		result = 31 * result + name.hashCode()
		return result
	}
}
