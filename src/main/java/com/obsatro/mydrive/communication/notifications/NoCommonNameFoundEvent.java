/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package com.obsatro.mydrive.communication.notifications;

public class NoCommonNameFoundEvent {
}
