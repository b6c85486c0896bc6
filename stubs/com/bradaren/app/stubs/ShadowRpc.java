package com.bradaren.app.stubs;

import android.os.Bundle;

import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' token registration (the IPC behind Rpc#send), which is not on
 * this machine. Registered for every Robolectric run in robolectric.properties: it answers a
 * registration request with a registration_id made from its sender and installation id (appid),
 * so the same installation and sender always get the same token and another gets another.
 */
@Implements(Rpc.class)
public class ShadowRpc {
  @Implementation
  protected Task<Bundle> send(Bundle request) {
    String installationId = String.valueOf(request.getString("appid"));
    String sender = String.valueOf(request.getString("sender"));
    String secret = UUID.nameUUIDFromBytes((sender + "/" + installationId).getBytes(StandardCharsets.UTF_8)).toString();
    Bundle response = new Bundle();
    response.putString("registration_id", installationId + ":APA91b" + secret.replace("-", ""));
    return Tasks.forResult(response);
  }
}
