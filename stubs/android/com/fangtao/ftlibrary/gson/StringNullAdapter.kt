// Stand-in for FTLibrary's StringNullAdapter (com.fangtao.ftlibrary.gson): a Gson String adapter that reads JSON null as "".
package com.fangtao.ftlibrary.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class StringNullAdapter : TypeAdapter<String>() {

    override fun read(reader: JsonReader): String = when (reader.peek()) {
        JsonToken.NULL -> {
            reader.nextNull()
            ""
        }
        JsonToken.BOOLEAN -> reader.nextBoolean().toString()
        else -> reader.nextString()
    }

    override fun write(writer: JsonWriter, value: String?) {
        if (value == null) writer.nullValue() else writer.value(value)
    }

    companion object {
        /** A Gson whose String fields never come back null. */
        val gson: Gson = GsonBuilder().registerTypeAdapter(String::class.java, StringNullAdapter()).create()
    }
}
