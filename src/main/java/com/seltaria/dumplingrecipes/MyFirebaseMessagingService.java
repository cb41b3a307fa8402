/*
 * Uses the default Firebase messaging behavior because no callbacks are overridden.
 */
package com.seltaria.dumplingrecipes;

import com.google.firebase.messaging.FirebaseMessagingService;

public final class MyFirebaseMessagingService extends FirebaseMessagingService {
}
