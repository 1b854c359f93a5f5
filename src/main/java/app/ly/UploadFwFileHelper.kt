package app.ly

/**
 * Passes the string-to-object converter straight through to JsonConverter.
 */
class UploadFwFileHelper(converter: (String?) -> Any?): JsonConverter(converter)
