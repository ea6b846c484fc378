package app.contract;

/** Generic value producer. */
public interface Supplier<T> {
    T get();
}
