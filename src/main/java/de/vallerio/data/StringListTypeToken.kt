/*
 * Gson TypeToken that keeps List<String> at runtime despite generic type erasure.
 */
package de.vallerio.data

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String>>()
