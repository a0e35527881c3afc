package unnamed;

/**
 * A native type the machine only casts to and stores.
 */
public interface Listener {
}
