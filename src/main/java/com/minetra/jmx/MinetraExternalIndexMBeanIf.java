/*
 * Public interface adding no members to JMX's NotificationBroadcaster contract.
 */
package com.minetra.jmx;

import javax.management.NotificationBroadcaster;

public interface MinetraExternalIndexMBeanIf extends NotificationBroadcaster {
}
