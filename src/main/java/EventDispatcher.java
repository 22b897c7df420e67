/*
 * Runs a background loop that takes one event off the front of a shared queue on each pass, sleeps
 * 300 ms, and acts on the event by its kind: resource requests, resource stores, mode changes and
 * a fixed local reply. Events enter through enqueue, which also records in pendingIds the sequence
 * id read from bytes 1–2 of the event data; most handlers drop that id again through
 * removePending. Requests for resources that are not yet available wait in waitingMap under their
 * key, and flushWaiting later re-enqueues them. initQueues must run before enqueue or run, because
 * every queue starts out null.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class EventDispatcher
    extends Thread {
  private static boolean running = false;
  private static Vector eventQueue;
  private static Vector pendingIds;
  private static Hashtable waitingMap;
  /**
   * Wraps back to 1 once the increment past the short maximum turns it negative, so issued ids
   * stay within 1..32767 and never equal 0, which newPacket writes when no sequence is wanted.
   */
  private static short sequenceId = 1;

  public static void initQueues() {
    eventQueue = new Vector();
    pendingIds = new Vector();
    waitingMap = new Hashtable();
  }

  private static int nextSequence() {
    // Locks on eventQueue so the increment and the wrap happen as one step.
    synchronized (eventQueue) {
      if (++sequenceId < 0) {
        sequenceId = 1;
      }
    }
    return sequenceId;
  }

  /**
   * Builds the common header: type byte 9 at offset 0, the two-byte sequence at offset 1 (read
   * back by handle and removePending), then the four-byte key at offset 3, so payloads start at
   * offset 7.
   */
  public static Packet newPacket(boolean withSequence, int key) {
    Packet packet;
    (packet = new Packet()).writeByte(9);
    packet.writeShort(withSequence ? nextSequence() : 0); // sequence id
    packet.writeInt(key);
    return packet;
  }

  public static void enqueue(int kind, int key, int offset, byte[] data) {
    handle(kind, key, offset, true, data, false);
  }

  /**
   * With queue set, the event is only stored, at the front or the back, and its sequence id is
   * remembered. Otherwise it is processed now by kind, and unknown kinds do nothing.
   */
  private static void handle(int kind, int key, int offset, boolean queue, byte[] data, boolean atFront) {
    if (queue) {
      if (atFront) {
        eventQueue.insertElementAt(new QueuedEvent(kind, key, offset, data, atFront), 0);
      }
      else {
        eventQueue.addElement(new QueuedEvent(kind, key, offset, data, atFront));
      }
      pendingIds.addElement(new Integer(GameUtils.readShort(data, 1)));
      return;
    }
    short sequence = GameUtils.readShort(data, 1);
    switch (kind) {
      case 1:
        // A non-positive key has nothing to load, so the request just completes.
        if (key <= 0) {
          removePending(sequence);
          return;
        }

        if (ResourceStore.isAvailable(key)) {
          int lastType = ResourceStore.typeOfKey(key);
          int result;
          // Result 4 ends the request. Result 1 forwards the raw event locally as a -1008 packet
          // while the dispatcher runs and leaves its id pending. Any other result completes the
          // request and, for type 2 keys, queues requests for the animation's missing parts.
          if ((result = ResourceStore.ensureLoaded(key, offset, true)) == 4) {
            removePending(sequence);
            return;
          }
          if (result == 1) {
            if (running) {
              Packet packet;
              (packet = Packet.create( (short) -1008)).writeShort(data.length);
              packet.writeBytes(data);
              NetworkClient.deliverLocal(packet);
            }
          }
          else {
            removePending(sequence);
            if (lastType == 2) {
              int animId = ResourceStore.idOf(key);
              Animation anim = Animation.instances[animId];
              for (int idx = 0; idx < anim.resourceIds.length; idx++) {
					// 判断是否真缺少指定资源，如果真需要则添加到队列中等待加载,若不是图像,但不存在的资源
					if (GameState.images[offset + ResourceStore.idOf(anim.resourceIds[idx])] != null ||
							ResourceStore.isImageIndex(anim.resourceIds[idx])) {
						continue;
					}
					Packet packet;
					(packet = newPacket(true, anim.resourceIds[idx])).writeByte(8);
					packet.writeShort(animId); //anim id
					packet.writeByte(offset); //offset
					packet.writeBytesRange(data, 7, data.length - 7);
					handle(kind, anim.resourceIds[idx], offset, true, packet.toBytes(), atFront);
              }
            }
          }
        }
        else {
          // The first request for a key creates an empty wait list and asks ResourceStore to
          // fetch; later requests join that list instead of fetching again.
          Integer waitKey = new Integer(key);
          if (waitingMap.containsKey(waitKey)) {
            Vector list;
            if ( (list = (Vector)waitingMap.get(waitKey)) != null) {
              // 此资源已经加入列表
              list.addElement(new QueuedEvent(kind, key, offset, data, atFront));
            }
            break;
          }
          waitingMap.put(waitKey, new Vector());
          ResourceStore.enqueue(key, 0, data, false);
        }
        break;

      case 2:
        removePending(sequence);
        // An existing record is kept; otherwise the bytes from offset 7 to the end are stored, and
        // a successful store evicts the key's cache entry.
        if (ResourceStore.hasRecord(key)) {
          break;
        }

        if (ResourceStore.storeResource(key, data, 7, data.length - 7, ResourceStore.isInRange(key))) {
          ResourceStore.evictCache(key);
        }
        break;

      case 3: {

        removePending(sequence);

        byte flags = GameUtils.readByte(data, 7);

        // Bit 0x01 of the received flags selects offline mode; when there is no pending auth, bit
        // 0x04 is added to the flags that are echoed back.
        int noAuth = (GameState.pendingAuth == null) ? 1 : 0;
        boolean applied = GameState.setOfflineMode( (flags & 0x01) != 0);
        if (noAuth != 0) {
          flags |= 0x04;
        }

        Packet packet;
        (packet = Packet.create( (short) -1008)).writeShort(4);
        packet.writeByte(13);
        packet.writeByte(applied ? 1 : 0);
        packet.writeByte(flags);
        packet.writeByte(data[8]);
        NetworkClient.deliverLocal(packet);

        break;
      }

      case 4: {
        removePending(sequence);
        Packet packet;
        (packet = Packet.create( (short) -1008)).writeShort(1);
        packet.writeByte(20);
        NetworkClient.deliverLocal(packet);
        break;
      }

      case 5:
        if (ResourceStore.isAvailable(key)) {
          break;
        }
        Integer waitKey = new Integer(key | 0x1000000); // kind 5 requests use a separate key space
        // Kind 5 keeps no event list; only one fetch per key runs until removeWaiting clears the
        // marker.
        if (!waitingMap.containsKey(waitKey)) {
          waitingMap.put(waitKey, new Vector());
          ResourceStore.enqueue(key, offset, data, false);
        }
        break;
    }
  }

  public static void removeWaiting(int key) {
    Integer waitKey = new Integer(key | 0x1000000);
    waitingMap.remove(waitKey);
  }

  /**
   * The list is removed before replaying, so replayed events that still find the resource missing
   * start a new wait and fetch.
   */
  public static void flushWaiting(int key) {
    Integer waitKey = new Integer(key);
    Vector list = (Vector)waitingMap.get(waitKey);
    waitingMap.remove(waitKey);
    if (list != null) {
      for (int idx = 0; idx < list.size(); idx++) {
        QueuedEvent ev;
        enqueue( (ev = (QueuedEvent)list.elementAt(idx)).kind, ev.key, ev.offset, ev.data);
      }
    }
  }

  /**
   * Ids of zero or below never come from nextSequence, so they count as removed. Otherwise returns
   * whether the id was pending, and removes only one matching entry.
   */
  public static boolean removePending(int id) {
    if (id <= 0) {
      return true;
    }
    return pendingIds.removeElement(new Integer(id));
  }

  public static void clearAll() {
    // The null checks let this run before initQueues.
    if (waitingMap != null) {
      waitingMap.clear();
    }
    if (pendingIds != null) {
      pendingIds.removeAllElements();
    }
    if (eventQueue != null) {
      eventQueue.removeAllElements();
    }
  }

  public static void shutdown() {
    // The loop stops after its current pass.
    running = false;
    clearAll();
  }

  public final void run () {
    running = true;
    QueuedEvent ev = null;

    while (running) {
      if (eventQueue.size() > 0) {
        try {
          ev = (QueuedEvent)eventQueue.elementAt(0);
          eventQueue.removeElementAt(0);
          handle(ev.kind, ev.key, ev.offset, false, ev.data, ev.atFront);
        }
        catch (Exception ex) {
          // A throwing handler still has its event's id dropped from pendingIds; the event itself
          // is discarded.
          removePending(GameUtils.readShort(ev.data, 1));
          new StringBuffer().append("事件线程SB,必须检测排除此错误！！！！！！！！！！").append(ev.kind).append(" ")
              .append(ev.key).append(" ").append(ev.offset).toString();
        }
      }

      long currentTimeMillis = System.currentTimeMillis();
      GameUtils.sleep(300L);
      long elapsed;
      // In states 8, 9 and 12, a sleep that overran maxWait counts an idle tick. idleTicks is not
      // reset here, so once it reaches maxIdleTicks every later overrun calls sendCommand911.
      if (GameState.state == 8 || GameState.state == 9 || GameState.state == 12) {
        if ( (elapsed = System.currentTimeMillis() - currentTimeMillis) > GameState.maxWait
            && ++GameState.idleTicks >= GameState.maxIdleTicks) {
          Packet.sendCommand911();
        }
      }
    }
  }
}
