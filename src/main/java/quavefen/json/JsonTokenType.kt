package quavefen.json

/**
 * The kind of a JSON token.
 */
public enum class JsonTokenType {
  /**
   * Declaration order fixes each ordinal, so reordering changes the ordinals.
   */
  OBJECT,
  ARRAY,
  STRING,
  UNQUOTED_LITERAL,
}
