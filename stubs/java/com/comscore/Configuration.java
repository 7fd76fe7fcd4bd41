// Stand-in for comScore's Configuration: the real SDK can't be used because
// its core is an Android-only native library (UnsatisfiedLinkError off-device).
// Keeps the publisher clients added to it.
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    private final List<PublisherConfiguration> clients = new ArrayList<>();

    Configuration() {
    }

    public synchronized void addClient(PublisherConfiguration client) {
        clients.add(client);
    }

    synchronized List<PublisherConfiguration> getClients() {
        return new ArrayList<>(clients);
    }
}
