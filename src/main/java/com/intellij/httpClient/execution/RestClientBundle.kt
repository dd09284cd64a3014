/*
 * Fetches a message pattern by key from a resource bundle and fills its placeholders.
 */
package com.intellij.httpClient.execution

import java.text.MessageFormat
import java.util.ResourceBundle

object RestClientBundle {
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(ResourceBundle.getBundle("messages.RestClientBundle").getString(key), *params)
}
