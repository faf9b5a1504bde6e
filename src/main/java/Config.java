/**
 * Taken by ResourceTable's constructor; it holds nothing.
 */
public final class Config {
}
