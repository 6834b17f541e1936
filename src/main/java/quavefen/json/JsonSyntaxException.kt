package quavefen.json

/**
 * A JSON document could not be parsed: it is malformed.
 */
public class JsonSyntaxException(message: String) : Exception(message)
