/*
 * Declares a single operation that takes a query string to route and returns nothing.
 */
package com.example.howtospell.main

interface DictionaryEngine { fun routeQuery(query: String) }
