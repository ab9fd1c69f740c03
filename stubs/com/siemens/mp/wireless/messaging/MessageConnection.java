// Stand-in for the Siemens phone API (not served anywhere): the phone's MMS connection, opened by Connector.open("mms://<number>").
package com.siemens.mp.wireless.messaging;

public interface MessageConnection extends javax.wireless.messaging.MessageConnection {
}
