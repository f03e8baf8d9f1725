/*
 * Empty abstract type; PendingQueue.getItem declares it as its return type.
 */
package app.ble;

abstract class AbstractStub {
}
