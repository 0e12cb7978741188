/*
 * Gson TypeToken for List<String>, the same shape as StringListTypeToken.
 */
package de.vallerio.io

import com.google.gson.reflect.TypeToken

class ImportedTourListTypeToken : TypeToken<List<String>>()
