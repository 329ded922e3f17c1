package com.obronex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the payment terminal, a device that these machines lack; not the terminal's own
 * software. It reads one command, a JSON line as the SDK sends it, computes the reply from it and
 * from the transactions it keeps, and answers with JSON lines: progress lines (finalMessage 1),
 * then the last line (finalMessage 0), with status 0 and a serverResp when approved, or status 1
 * and a msg when declined. StubUsbServices and TcpTerminal carry these lines to the SDK.
 */
public class Terminal {

  /**
   * The time that passes between two lines of one reply, as when the terminal waits for a card.
   */
  public static final long LINE_GAP_MS = 500;

  private final Map<String, JsonObject> kept = new LinkedHashMap<>();
  private int lastId;

  /**
   * The reply lines to one command, each ending in a newline.
   */
  public synchronized List<String> handle(String command) {
    List<String> lines = new ArrayList<>();
    JsonObject cmd;
    try {
      cmd = JsonParser.parseString(command).getAsJsonObject();
    } catch (RuntimeException e) {
      return decline(lines, "Unreadable command");
    }
    switch (text(cmd, "TxnType")) {
      case "LOGIN":
        if (text(cmd, "username").isEmpty()) {
          return decline(lines, "Username is empty");
        }
        return approve(lines, "Logged in as " + text(cmd, "username"), new JsonObject());
      case "SALE":
        return sale(cmd, lines);
      case "VOID":
        return voidSale(cmd, lines);
      case "REFUND":
        return refund(cmd, lines);
      case "TXN DETAILS": {
        JsonObject txn = find(cmd);
        if (txn == null) {
          return decline(lines, "Transaction not found");
        }
        return approve(lines, "Transaction " + text(txn, "txnID"), txn.deepCopy());
      }
      case "TXN HISTORY": {
        JsonObject resp = new JsonObject();
        JsonArray transactions = new JsonArray();
        kept.values().forEach(transactions::add);
        resp.add("transactions", transactions);
        return approve(lines, transactions.size() + " transactions", resp);
      }
      case "DEVICE INFO":
        return approve(lines, "Device info", deviceInfo());
      case "REBOOT":
        return approve(lines, "Rebooting", new JsonObject());
      case "SETTIME": {
        String time = text(cmd, "SysTime");
        if (!time.matches("\\d{14}")) {
          return decline(lines, "SysTime must be yyyyMMddHHmmss");
        }
        return approve(lines, "Time set to " + time, new JsonObject());
      }
      default:
        return decline(lines, "Unknown TxnType " + text(cmd, "TxnType"));
    }
  }

  private List<String> sale(JsonObject cmd, List<String> lines) {
    JsonObject transInfo = cmd.has("transInfo") && cmd.get("transInfo").isJsonObject()
        ? cmd.getAsJsonObject("transInfo") : new JsonObject();
    double amount = number(transInfo, "amount");
    progress(lines, "Present card");
    if (!(amount > 0)) {
      return decline(lines, "Amount must be above 0");
    }
    JsonObject txn = keep("SALE", amount, text(transInfo, "orderId"));
    return approve(lines, "Sale approved", txnResp(txn));
  }

  private List<String> voidSale(JsonObject cmd, List<String> lines) {
    progress(lines, "Voiding");
    JsonObject txn = kept.get(text(cmd, "txnID"));
    if (txn == null) {
      return decline(lines, "Transaction not found");
    }
    if (!"SALE".equals(text(txn, "type")) || !"APPROVED".equals(text(txn, "state"))) {
      return decline(lines, "Transaction cannot be voided");
    }
    txn.addProperty("state", "VOIDED");
    return approve(lines, "Sale voided", txnResp(txn));
  }

  private List<String> refund(JsonObject cmd, List<String> lines) {
    progress(lines, "Refunding");
    JsonObject sale = find(cmd);
    if (sale == null || !"SALE".equals(text(sale, "type"))) {
      return decline(lines, "Sale not found");
    }
    double amount = number(cmd, "amount");
    double left = "APPROVED".equals(text(sale, "state"))
        ? number(sale, "amount") - number(sale, "refunded") : 0;
    if (!(amount > 0) || amount > left) {
      return decline(lines, "Refund amount must be above 0 and at most " + left);
    }
    sale.addProperty("refunded", number(sale, "refunded") + amount);
    JsonObject txn = keep("REFUND", amount, text(sale, "externalRefNumber"));
    return approve(lines, "Refund approved", txnResp(txn));
  }

  /**
   * The kept transaction named by the command's txnID, else by its externalRefNumber.
   */
  private JsonObject find(JsonObject cmd) {
    JsonObject txn = kept.get(text(cmd, "txnID"));
    String ref = text(cmd, "externalRefNumber");
    if (txn == null && !ref.isEmpty()) {
      txn = kept.values().stream().filter(t -> ref.equals(text(t, "externalRefNumber")))
          .findFirst().orElse(null);
    }
    return txn;
  }

  private JsonObject keep(String type, double amount, String externalRefNumber) {
    JsonObject txn = new JsonObject();
    txn.addProperty("txnID", String.format("TXN%06d", ++lastId));
    txn.addProperty("type", type);
    txn.addProperty("amount", amount);
    txn.addProperty("externalRefNumber", externalRefNumber);
    txn.addProperty("state", "APPROVED");
    kept.put(text(txn, "txnID"), txn);
    return txn;
  }

  private static JsonObject txnResp(JsonObject txn) {
    JsonObject resp = new JsonObject();
    resp.addProperty("txnID", text(txn, "txnID"));
    return resp;
  }

  private static JsonObject deviceInfo() {
    JsonObject info = new JsonObject();
    info.addProperty("DeviceAppInfo", "stand-in terminal 1.0");
    info.addProperty("DeviceFirmwareInfo", "stand-in firmware 1.0");
    info.addProperty("DeviceSerialNo", "STANDIN-0001");
    info.addProperty("Network", "offline");
    info.addProperty("SignalStrength", 4);
    info.addProperty("BatteryLevel", 6);
    info.addProperty("ConnectionState", true);
    return info;
  }

  private static void progress(List<String> lines, String msg) {
    JsonObject line = new JsonObject();
    line.addProperty("finalMessage", 1);
    line.addProperty("status", 0);
    line.addProperty("msg", msg);
    lines.add(line + "\n");
  }

  private static List<String> approve(List<String> lines, String msg, JsonObject serverResp) {
    // the SDK gives serverResp the line's msg
    serverResp.addProperty("success", true);
    JsonObject line = new JsonObject();
    line.addProperty("finalMessage", 0);
    line.addProperty("status", 0);
    line.addProperty("msg", msg);
    line.add("serverResp", serverResp);
    lines.add(line + "\n");
    return lines;
  }

  private static List<String> decline(List<String> lines, String msg) {
    JsonObject line = new JsonObject();
    line.addProperty("finalMessage", 0);
    line.addProperty("status", 1);
    line.addProperty("msg", msg);
    lines.add(line + "\n");
    return lines;
  }

  private static String text(JsonObject obj, String name) {
    JsonElement value = obj.get(name);
    return value == null || value.isJsonNull() ? "" : value.getAsString();
  }

  private static double number(JsonObject obj, String name) {
    JsonElement value = obj.get(name);
    return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
  }
}
