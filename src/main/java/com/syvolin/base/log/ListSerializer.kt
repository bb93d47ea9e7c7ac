/*
 * Gson serializer for lists that hands each element to the context, so elements use whatever
 * adapters the Gson instance has.
 */
package com.syvolin.base.log

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class ListSerializer : JsonSerializer<List<*>> {

    override fun serialize(src: List<*>?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {

        // Returning null makes Gson write JSON null, so an empty list comes out like a missing one
        // instead of as [].
        if (src == null || src.isEmpty()) {
            return null
        }

        val array = JsonArray()
        for (child in src) {
            val element = context.serialize(child)
            array.add(element)
        }
        return array
    }
}
