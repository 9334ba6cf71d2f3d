/*
 * Names the two text encodings, UTF-8 and UTF-16, as enum constants.
 */
package org.quarevio.cypher.host

import org.quarevio.QuarevioInternalApi

@QuarevioInternalApi
enum class TextEncoding { UTF8, UTF16 }
