/*
 * Defines a message-only exception, usable only within this file because it is private.
 */
package com.example.howtospell.ocr

private class OcrServiceException(message: String) : Exception(message)
