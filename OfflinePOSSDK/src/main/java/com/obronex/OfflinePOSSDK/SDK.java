/*
 * Turns each terminal operation into a JSON command, runs it through PaxDeviceManager.paxOperation
 * and returns the reply body with its status message attached. Every public operation follows the
 * same path: build a payload from the username, appKey, envType and its own arguments, serialize
 * it with Gson, send it, then fill in a default body when the device reply carries a message but
 * no body. Instance state is read when each payload is built, so setEnvType must come before the
 * operations it should affect. The static bluetoothAddress is shared by all instances, and
 * PaxDeviceManager reads it when it picks and opens a transport.
 */
package com.obronex.OfflinePOSSDK;

import com.obronex.OfflinePOSSDK.helper.PaxDeviceManager;
import com.obronex.OfflinePOSSDK.helper.PaxDeviceManager.IProgressListener;
import com.obronex.OfflinePOSSDK.model.DiagInfoResponse;
import com.obronex.OfflinePOSSDK.model.LocalCommandPayload;
import com.obronex.OfflinePOSSDK.model.LocalLoginPayload;
import com.obronex.OfflinePOSSDK.model.LocalP2PRefundPayload;
import com.obronex.OfflinePOSSDK.model.LocalP2PResponseDiagInfo;
import com.obronex.OfflinePOSSDK.model.LocalP2PResponseNull;
import com.obronex.OfflinePOSSDK.model.LocalP2PResponseTransaction;
import com.obronex.OfflinePOSSDK.model.LocalPaymentPayload;
import com.obronex.OfflinePOSSDK.model.LocalRebootPayload;
import com.obronex.OfflinePOSSDK.model.LocalSetTimePayload;
import com.obronex.OfflinePOSSDK.model.LocalStatusPayload;
import com.obronex.OfflinePOSSDK.model.LocalTransactionDetailsPayload;
import com.obronex.OfflinePOSSDK.model.LocalTransactionHistoryPayload;
import com.obronex.OfflinePOSSDK.model.LocalVoidPayload;
import com.obronex.OfflinePOSSDK.model.NullResponse;
import com.obronex.OfflinePOSSDK.model.P2PRequest;
import com.obronex.OfflinePOSSDK.model.Transaction;
import com.obronex.OfflinePOSSDK.model.TransactionResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class SDK {

  /**
   * Set only in the constructor and copied into every command payload, so one instance speaks for
   * one app key.
   */
  private String appKey;
  /**
   * Null until setEnvType is called; each operation passes its current value to the payload
   * constructor.
   */
  private String envType;

  public SDK(String appKey) {
    this.appKey = appKey;
  }


  /**
   * Stores the value as milliseconds in a static field of PaxDeviceManager, so it applies to every
   * instance and to commands started afterwards; 30 becomes 30000 ms.
   */
  public void setTimeout(long secs) {
    PaxDeviceManager.setTimeout(secs);
  }

  /**
   * Sends a card payment and blocks until the device sends its final message or the read times
   * out. Null is returned when paxOperation returns null, such as when another command is in
   * progress or the port cannot be opened, and read errors or timeouts surface as IOException.
   */
  public TransactionResponse cardTransaction(String username, Transaction transaction,
      IProgressListener progressListener) throws IOException {
    P2PRequest req = new P2PRequest();
    req.setDeviceIdentifier("");
    req.setTransInfo(transaction);
    req.setAppKey(appKey);
    req.setUsername(username);
    LocalPaymentPayload payload = new LocalPaymentPayload(req, getEnvType());
    // A fresh random UUID is set on every payment payload and remembered in lastNounce.
    payload.setNounce(UUID.randomUUID().toString());
    this.lastNounce = payload.getNounce();
    String command = new Gson().toJson(payload);

    LocalP2PResponseTransaction resp = PaxDeviceManager
        .paxOperation(command, progressListener, LocalP2PResponseTransaction.class);
    // The default body is built only when the device sent a message: a status of 1 gives success
    // false and any other status gives true, so status 0 gives true. The device message then
    // replaces the body's msg even when the device did send a body. With a null message the body
    // is returned untouched, and it may be null.
    if (resp != null && resp.getMsg() != null) {
      TransactionResponse transactionResponse = resp.getServerResp();
      if (transactionResponse == null) {
        transactionResponse = new TransactionResponse();

        if (resp.getStatus() == 1) {
          transactionResponse.setSuccess(false);
        } else {
          transactionResponse.setSuccess(true);
        }
      }
      transactionResponse.setMsg(resp.getMsg());
      resp.setServerResp(transactionResponse);
    }

    // A null reply, from a busy SDK or a failed open, becomes a null result.
    return resp != null ? resp.getServerResp() : null;
  }

  /**
   * Requests the transaction history for the user; the reply is normalized as in cardTransaction,
   * without a nonce.
   */
  public TransactionResponse transactionHistory(String username,
      IProgressListener progressListener) throws IOException {
    LocalTransactionHistoryPayload payload = new LocalTransactionHistoryPayload(username,
        getAppKey(), getEnvType());
    String command = new Gson().toJson(payload);

    LocalP2PResponseTransaction resp = PaxDeviceManager
        .paxOperation(command, progressListener, LocalP2PResponseTransaction.class);
    if (resp != null && resp.getMsg() != null) {
      TransactionResponse transactionResponse = resp.getServerResp();
      if (transactionResponse == null) {
        transactionResponse = new TransactionResponse();

        if (resp.getStatus() == 1) {
          transactionResponse.setSuccess(false);
        } else {
          transactionResponse.setSuccess(true);
        }
      }
      transactionResponse.setMsg(resp.getMsg());
      resp.setServerResp(transactionResponse);
    }
    return resp != null ? resp.getServerResp() : null;
  }

  /**
   * Looks up one transaction; txnId and extRefNum go into the payload as given, and the reply is
   * normalized as in cardTransaction.
   */
  public TransactionResponse transactionDetails(String username, String txnId, String extRefNum,
      IProgressListener progressListener) throws IOException {
    LocalTransactionDetailsPayload payload = new LocalTransactionDetailsPayload(username,
        getAppKey(), txnId, extRefNum, getEnvType());
    String command = new Gson().toJson(payload);

    LocalP2PResponseTransaction resp = PaxDeviceManager
        .paxOperation(command, progressListener, LocalP2PResponseTransaction.class);
    if (resp != null && resp.getMsg() != null) {
      TransactionResponse transactionResponse = resp.getServerResp();
      if (transactionResponse == null) {
        transactionResponse = new TransactionResponse();

        if (resp.getStatus() == 1) {
          transactionResponse.setSuccess(false);
        } else {
          transactionResponse.setSuccess(true);
        }
      }
      transactionResponse.setMsg(resp.getMsg());
      resp.setServerResp(transactionResponse);
    }
    return resp != null ? resp.getServerResp() : null;
  }

  /**
   * Asks the device for diagnostic status, parsed as LocalP2PResponseDiagInfo, with the same
   * default-body rule: status 1 means failure and anything else means success.
   */
  public DiagInfoResponse diagInfo(String username, IProgressListener progressListener)
      throws IOException {
    LocalStatusPayload payload = new LocalStatusPayload(username, getAppKey(), getEnvType());
    String command = new Gson().toJson(payload);

    LocalP2PResponseDiagInfo resp = PaxDeviceManager
        .paxOperation(command, progressListener, LocalP2PResponseDiagInfo.class);
    if (resp != null && resp.getMsg() != null) {
      DiagInfoResponse diagInfoResponse = resp.getServerResp();
      if (diagInfoResponse == null) {
        diagInfoResponse = new DiagInfoResponse();

        if (resp.getStatus() == 1) {
          diagInfoResponse.setSuccess(false);
        } else {
          diagInfoResponse.setSuccess(true);
        }
      }
      diagInfoResponse.setMsg(resp.getMsg());
      resp.setServerResp(diagInfoResponse);
    }
    return resp != null ? resp.getServerResp() : null;
  }

  /**
   * Asks the device to reboot; only success and message are reported, so the body type is
   * NullResponse.
   */
  public NullResponse reboot(String username, IProgressListener progressListener)
      throws IOException {
    LocalRebootPayload payload = new LocalRebootPayload(username, getAppKey(), getEnvType());
    String command = new Gson().toJson(payload);

    LocalP2PResponseNull resp = PaxDeviceManager
        .paxOperation(command, progressListener, LocalP2PResponseNull.class);
    if (resp != null && resp.getMsg() != null) {
      NullResponse nullResponse = resp.getServerResp();
      if (nullResponse == null) {
        nullResponse = new NullResponse();

        if (resp.getStatus() == 1) {
          nullResponse.setSuccess(false);
        } else {
          nullResponse.setSuccess(true);
        }
      }
      nullResponse.setMsg(resp.getMsg());
      resp.setServerResp(nullResponse);
    }
    return resp != null ? resp.getServerResp() : null;
  }

  /**
   * Voids the transaction with the given id and normalizes the reply as in cardTransaction.
   */
  public TransactionResponse voidTransaction(String username, String txnId,
      IProgressListener progressListener) throws IOException {

    LocalVoidPayload payload = new LocalVoidPayload(username, getAppKey(), txnId, getEnvType());
    String command = new Gson().toJson(payload);
    LocalP2PResponseTransaction resp = PaxDeviceManager
        .paxOperation(command, progressListener, LocalP2PResponseTransaction.class);
    if (resp != null && resp.getMsg() != null) {
      TransactionResponse transactionResponse = resp.getServerResp();
      if (transactionResponse == null) {
        transactionResponse = new TransactionResponse();

        if (resp.getStatus() == 1) {
          transactionResponse.setSuccess(false);
        } else {
          transactionResponse.setSuccess(true);
        }
      }
      transactionResponse.setMsg(resp.getMsg());
      resp.setServerResp(transactionResponse);
    }
    return resp != null ? resp.getServerResp() : null;

  }

  /**
   * Logs the user in on the device; the reply carries only success and message.
   */
  public NullResponse login(String username, IProgressListener progressListener)
      throws IOException {
    LocalLoginPayload payload = new LocalLoginPayload(username, getAppKey(), getEnvType());
    String command = new Gson().toJson(payload);

    LocalP2PResponseNull resp = PaxDeviceManager
        .paxOperation(command, progressListener, LocalP2PResponseNull.class);
    if (resp != null && resp.getMsg() != null) {
      NullResponse nullResponse = resp.getServerResp();
      if (nullResponse == null) {
        nullResponse = new NullResponse();

        if (resp.getStatus() == 1) {
          nullResponse.setSuccess(false);
        } else {
          nullResponse.setSuccess(true);
        }
      }
      nullResponse.setMsg(resp.getMsg());
      resp.setServerResp(nullResponse);
    }
    return resp != null ? resp.getServerResp() : null;
  }

  public NullResponse setTime(String username, Date time, IProgressListener progressListener)
      throws IOException {
    // The time is sent as fourteen digits, from year down to seconds on a 24-hour clock, in the
    // JVM default time zone, because SimpleDateFormat uses that zone unless told otherwise.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    LocalSetTimePayload payload = new LocalSetTimePayload(username, getAppKey(),
        simpleDateFormat.format(time), getEnvType());
    String command = new Gson().toJson(payload);

    LocalP2PResponseNull resp = PaxDeviceManager
        .paxOperation(command, progressListener, LocalP2PResponseNull.class);
    if (resp != null && resp.getMsg() != null) {
      NullResponse nullResponse = resp.getServerResp();
      if (nullResponse == null) {
        nullResponse = new NullResponse();

        if (resp.getStatus() == 1) {
          nullResponse.setSuccess(false);
        } else {
          nullResponse.setSuccess(true);
        }
      }
      nullResponse.setMsg(resp.getMsg());
      resp.setServerResp(nullResponse);
    }
    return resp != null ? resp.getServerResp() : null;
  }


  /**
   * Refunds the given amount against txnId and externalRefNumber, tagging the payload as
   * LocalTxnType.REFUND; the reply is normalized as in cardTransaction.
   */
  public TransactionResponse p2pReund(String username, Double amount, String txnId, String externalRefNumber, IProgressListener progressListener) throws IOException {
    LocalP2PRefundPayload localP2PRefundPayload = new LocalP2PRefundPayload(username, getAppKey(), getEnvType(), amount, txnId, externalRefNumber, LocalCommandPayload.LocalTxnType.REFUND);
    String command = new Gson().toJson(localP2PRefundPayload);

    LocalP2PResponseTransaction resp = PaxDeviceManager
            .paxOperation(command, progressListener, LocalP2PResponseTransaction.class);
    if (resp != null && resp.getMsg() != null) {
      TransactionResponse transactionResponse = resp.getServerResp();
      if (transactionResponse == null) {
        transactionResponse = new TransactionResponse();

        if (resp.getStatus() == 1) {
          transactionResponse.setSuccess(false);
        } else {
          transactionResponse.setSuccess(true);
        }
      }
      transactionResponse.setMsg(resp.getMsg());
      resp.setServerResp(transactionResponse);
    }

    return resp != null ? resp.getServerResp() : null;
  }

  public String getAppKey() {
    return appKey;
  }

  /**
   * Only commands built after this call see the new value.
   */
  public void setEnvType(String envType) {
    this.envType = envType;
  }

  public String getEnvType() {
    return envType;
  }

  private String lastNounce;
  /**
   * Static, so the last address set on any instance is used by all of them. PaxDeviceManager
   * passes it as the open id to whichever transport it picks. It chooses the JSR80 Bluetooth
   * transport when this address is non-empty, no COM port is found and OSX_STRING is unset or
   * empty.
   */
  public static String bluetoothAddress;

  /**
   * Writes the static field, so it changes the address for every instance.
   */
  public void setBluetoothAddress(String address) {
    bluetoothAddress = address;
  }
}
