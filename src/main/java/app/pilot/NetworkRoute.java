/*
 * Route of a transfer; TrafficBudget charges every route except WIFI.
 */
package app.pilot;

public enum NetworkRoute { WIFI, MOBILE, UNKNOWN }
