package org.quarevio

/**
 * Marks a declaration that is public for the library's own packages and its hosts, not a stable
 * part of its API: it may change between releases without notice.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
annotation class QuarevioInternalApi
