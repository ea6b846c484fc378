/*
 * Receives the saved config JSON string after a fetch succeeds.
 */
package app.ellevel;

public interface UattCallback {
    void result(String config);
}
