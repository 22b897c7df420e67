/**
 * Holds one queued event's arguments until the dispatch loop passes them back to handle.
 */
final class QueuedEvent {
  int kind;
  int key;
  int offset;
  byte[] data;
  boolean atFront;

  public QueuedEvent(int kind, int key, int offset, byte[] data, boolean atFront) {
    this.kind = kind;
    this.key = key;
    this.offset = offset;
    this.data = data;
    this.atFront = atFront;
  }
}
