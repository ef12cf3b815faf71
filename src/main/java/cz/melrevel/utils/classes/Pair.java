package cz.melrevel.utils.classes;

/**
 * Simple data class for storing two variables together.
 */
@SuppressWarnings("unused")
public record Pair<A, B>(A a, B b) {
}
