import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Townsmen3 extends MIDlet implements CommandListener, ItemCommandListener {
  
  public static int tickCount;
  private Popup popup;
  private boolean extraFlag;
  private int extraValue;
  public static SoundManager audio;
  private List menuList;
  static byte[][] bitmapTable;
  static byte[] byteTable;
  static byte[][][] animBytes;
  static byte[][][] effectTable;
  static byte[][] cooldownTable;
  static byte[][][] mapBytes;
  static short[] eraThresholds;
  static byte[] eventChances;
  static byte[] eventDelays;
  char[] textBuffer;
  public int elapsedTicks;
  public int elapsedDays;
  public boolean suppressEvents = false;
  public boolean eventActive = false;
  public int eventDuration = -1;
  public int scheduledEventTick = -1;
  public int nextEventTick = -1;
  public boolean eventsLocked = true;
  public String statusText = null;
  public Building currentTarget = null;
  public byte eventRating = 50;
  public Building city;
  public boolean eventShown = false;
  public int mapWidth;
  public int mapHeight;
  public Building[][] tiles;
  int eventScore = 0;
  public short eventCountdown;
  public byte eraIndex;
  public int[][] slots = new int[3][8];
  public Building[] slotTargets = new Building[8];
  Vector villagerGroups = new Vector(1);
  int successCount;

  private void initSlot0(Building unit) {
    slots[0][0] = 8;
    slots[0][1] = 500;
    slots[0][2] = elapsedDays;
    slots[0][7] = 45;
    slotTargets[0] = unit;
  }

  private void startEvent(int cost) {

    if (cost == -1) {
      int rate = eventRating, roll;
      if (rate < 40) rate = 40;
      if (rate > 50) {
        // Ratings above 50 give more chances for a nonzero roll; at 80 the roll is in 0..4, so an
        // event starts four times in five. Ratings at or below 50 need a zero roll: at 40 the
        // range is 0..2.
        roll = randomInt(0, (rate - 40) / 10);
        if (roll != 0) eventActive = true;
      } else {
        roll = randomInt(0, (60 - rate) / 10);
        if (roll == 0) eventActive = true;
      }
      if (eventActive) {
        statusText = getText(50);
        // The duration is 3 to 5 hundred ticks; the shown number is that value divided by 100.
        eventDuration = (byte) randomInt(3, 5) * 100;
        statusText = statusText + " ";
        statusText = statusText + eventDuration / 100;
        currentTarget = city;
      } else {
        int kind = randomInt(1, 3);
        if (kind == 1) statusText = getText(51);
        else if (kind == 2) statusText = getText(52);
        else statusText = getText(53);
        eventDuration = -1;
        currentTarget = null;
      }
    } else {
      eventActive = true;
      statusText = getText(50);
      eventDuration = cost;
      statusText = statusText + " ";
      statusText = statusText + eventDuration / 100;
      currentTarget = city;
    }
    eventScore = computeScore();
    audio.play(21);
    showEvent(0, -1);
    eventShown = true;
  }

  public void initSlot1(int kind, int extra) {
    slots[1][0] = 9;
    slots[1][1] = 500;
    slots[1][2] = elapsedDays;
    slots[1][3] = (byte) kind;
    slots[1][4] = extra;
    slots[1][7] = 40;
    slotTargets[1] = city;
  }

  private void updateRate() {
    eraIndex = 0;
    while (eraIndex < eraThresholds.length - 1 && elapsedDays >= eraThresholds[eraIndex]) eraIndex++;
    eventCountdown = (short) (eventDelays[eraIndex] * 100);
  }

  private void tickSlots() {
    int index = 3;
    while (--index >= 0) {
      if (slots[index][1] > 0) slots[index][1]--;
    }
    if (eventCountdown > 0) eventCountdown--;
    else {
      // Even when events are locked the countdown is still reloaded, so the check runs once per
      // era delay either way.
      if (randomInt(0, 100) < eventChances[eraIndex]) {
        if (!eventsLocked) startRandomEvent();
      }
      updateRate();
    }
  }

  public void reset() {
    eventCountdown = 0;
    eraIndex = 0;
    int index = 3;
    while (--index >= 0) {
      slots[index][0] = 0;
      slots[index][1] = 0;
    }
    int slot = 8;
    while (--slot >= 0) {
      slotTargets[slot] = null;
    }
  }

  public void update() {
    elapsedTicks++;
    elapsedDays = elapsedTicks / 100;
    // Two event modes: with no scheduled tick, events start on every 1400-tick boundary and end
    // once the tick within the cycle equals the duration; with a scheduled tick, the event starts
    // there and ends duration ticks later, after which the next cycle begins 1400 ticks on.
    if (scheduledEventTick == -1 && elapsedTicks >= nextEventTick) {
      if (elapsedTicks % 1400 == 0) {
        if (!suppressEvents) startEvent(-1);
      } else if (elapsedTicks % 1400 == eventDuration) {
        eventActive = false;
      }
    } else if (scheduledEventTick <= elapsedTicks && scheduledEventTick != -1 && !eventActive) {
      startEvent(eventDuration);
    } else if (elapsedTicks - scheduledEventTick == eventDuration) {
      eventActive = false;
      scheduledEventTick = -1;
      nextEventTick = elapsedTicks + 1400;
    }

    int row = mapHeight;
    while (--row >= 0) {
      int col = mapWidth;
      while (--col >= 0) {
        Building p = tiles[row][col];
        if (p.buildTimer == 0) {
          // Only types 6 and above take part in upkeep and production, except 11, 12, 14 and an
          // inactive 10.
          if (p.type >= 6 && p.type != 14 && !(p.type == 10 && p.inactive) && p.type != 11 && p.type != 12) {
            settleUnit(p);
            actUnit(p);
          }
        } else {
          p.buildTimer--;
          // construction finished: apply the pending level
          if (p.buildTimer == 0 && p.pendingLevel > 0) {
            p.level = (byte) (p.pendingLevel - 1);
            if (p.recipe == -1) {
              p.upkeep = 0;
              p.workers = 0;
              p.upkeepOffset = 0;
            } else if (canAfford(p)) {
              // Before the worker count changes with the new level, upkeep for the elapsed part of
              // the period is booked at the old count, and the offset marks where the new count
              // starts.
              p.upkeep += p.workers * (1000 - p.upkeepOffset - p.upkeepTimer) * 100 / 1000;
              p.workers = byteTable[p.level];
              p.upkeepOffset = (short) (1000 - p.upkeepTimer);
            }
            p.pendingLevel = 0;
          }
        }
        int size = p.villagers.size();
        while (--size >= 0) {
          ((Villager) p.villagers.elementAt(size)).update();
        }
      }
    }
  }

  public void settleUnit(Building p) {
    if (p.suspended) return;
    if (p.upkeepTimer > 0) p.upkeepTimer--;
    else {
      // Upkeep accrues workers times the fraction of the 1000-tick period since the last offset,
      // scaled by 100; with 5 workers, offset 0 and timer 0 this adds 500.
      p.upkeep += p.workers * (1000 - p.upkeepOffset - p.upkeepTimer) * 100 / 1000;
      if (canAfford(p)) {
        spend(p);
      } else {
        // The city pays what it can even when short; stock is clamped at zero, then the building
        // loses its workers and recipe and slot 0 records it.
        spend(p);
        initSlot0(p);
        p.workers = 0;
        p.recipe = -1;
      }
      p.upkeepTimer = 1000;
      p.upkeep = 0;
      p.upkeepOffset = 0;
    }
  }

  public boolean canAfford(Building p) {
    int idx = 14, need;
    do {
      // The loop runs indices 13 down to 0 and stops at the first resource the city lacks; only
      // when all fourteen pass does the group check at index 14 run.
      if (--idx < 0) {
        // index 14 names a group of three interchangeable resources, index 15 its amount
        byte slot = effectTable[p.type - 6][p.level][14];
        if (slot >= 0) {
          // Upkeep cost rounds half up from a per-2000 rate: a table value of 4 with upkeep 500
          // gives (2000 + 1000) / 2000 = 1.
          int cost = (effectTable[p.type - 6][p.level][15] * p.upkeep + 1000) / 2000;
          if (city.stock[bitmapTable[slot][0]] + city.stock[bitmapTable[slot][1]] + city.stock[bitmapTable[slot][2]] < cost) {
            return false;
          }
        }
        return true;
      }
      need = (effectTable[p.type - 6][p.level][idx] * p.upkeep + 1000) / 2000;
    } while (city.stock[idx] >= need);
    return false;
  }

  public void spend(Building p) {
    int idx = 14;
    while (--idx >= 0) {
      int amount = (effectTable[p.type - 6][p.level][idx] * p.upkeep + 1000) / 2000;
      city.stock[idx] -= amount;
      if (city.stock[idx] < 0) city.stock[idx] = 0;
    }
    byte slot = effectTable[p.type - 6][p.level][14];
    if (slot >= 0) {
      int amount = (effectTable[p.type - 6][p.level][15] * p.upkeep + 1000) / 2000;
      // take the group amount one unit at a time from a random member of the group
      while (amount > 0) {
        int pick = randomInt(0, 2);
        if (city.stock[bitmapTable[slot][pick]] > 0) {
          city.stock[bitmapTable[slot][pick]]--;
          amount--;
        }
        if (city.stock[bitmapTable[slot][0]] + city.stock[bitmapTable[slot][1]] + city.stock[bitmapTable[slot][2]] == 0) {
          amount = 0;
        }
      }
    }
  }

  public void actUnit(Building p) {
    // A recipe whose output slot is -1 produces nothing, so the building is skipped entirely.
    if (p.recipe == -1 || p.suspended || mapBytes[p.type - 6][p.level * 3 + p.recipe][14] == -1) return;
    if (p.type == 6 && p.recipe == 1) {
      if (p.cooldown > 0) {
        p.cooldown--;
      } else if (hasResources(p)) {
        consume(p);
        produce(p);
        p.cooldown = (short) (cooldownTable[p.type - 6][p.recipe] * 100);
      }
    } else if (p.type == 10 && p.stock[mapBytes[p.type - 6][p.level * 3 + p.recipe][14]] == animBytes[p.type - 6][mapBytes[p.type - 6][p.level * 3 + p.recipe][14]][p.level]) {
      return;
    } else {
      switch (p.type) {
        case 6:
        case 7:
        case 13:
        case 15:
          // These types only work when their worker is in status 1; the cooldown resets whether or
          // not the trip finishes.
          if (p.worker != null && p.worker.status == 1 && hasResources(p)) {
            if (p.worker.finishTrip()) consume(p);
            p.cooldown = (short) (cooldownTable[p.type - 6][p.recipe] * 100);
          }
          return;
        case 8:
        case 9:
        case 10:
        case 14:
          if (p.cooldown > 0) {
            p.cooldown--;
          } else {
            if (hasResources(p)) {
              consume(p);
              produce(p);
              p.cooldown = (short) (cooldownTable[p.type - 6][p.recipe] * 100);
            }
          }
          return;
      }
    }
  }

  public boolean hasResources(Building p) {
    int idx = 14;
    if (p.recipe == -1) return false;
    int need;
    do {
      if (--idx < 0) return true;
      // Input need scales with workers: a table value of 20 with 3 workers needs 20 * 5 * 3 / 100
      // = 3 units.
      need = (mapBytes[p.type - 6][p.level * 3 + p.recipe][idx] * 5 * p.workers) / 100;
    } while (p.stock[idx] >= need);
    return false;
  }

  public void consume(Building p) {
    int idx = 14;
    while (--idx >= 0) {
      int amount = (mapBytes[p.type - 6][p.level * 3 + p.recipe][idx] * 5 * p.workers) / 100;
      p.stock[idx] -= amount;
      if (p.stock[idx] < 0) p.stock[idx] = 0;
    }
  }

  public void produce(Building p) {
    byte slot = mapBytes[p.type - 6][p.level * 3 + p.recipe][14];
    if (slot != -1) {
      int amount = (mapBytes[p.type - 6][p.level * 3 + p.recipe][15] * 5 * p.workers) / 100;
      // Output adds any bonus from a type 12 building set to this resource, then is clamped to the
      // cap for the level.
      p.stock[slot] += amount + productionFor(slot);
      short cap = (short) animBytes[p.type - 6][slot][p.level];
      if (p.stock[slot] > cap) p.stock[slot] = cap;
    }
  }

  public int productionFor(int slot) {
    Vector list = findTiles(12, false, -1);
    int size = list.size();
    Building p;
    do {
      if (--size < 0) return 0;
      p = (Building) list.elementAt(size);
    } while (p.recipe != slot);
    // Only the first matching type 12 building in the list counts, and its level's first recipe
    // row gives the bonus.
    return mapBytes[p.type - 6][p.level * 3 + 0][15];
  }

  private int[] getEdgeIndices(Building townhall) {
    int col = mapWidth - 1;
    int row = mapHeight - 1;
    int[] edges = new int[2];
    edges[0] = col;
    edges[1] = row;
    return edges;
  }

  public Villager[] findGroup(Vector groups, Building townhall) {
    if (groups != null) {
      for (int index = 0; index < groups.size(); index++) {
        Villager[] group = (Villager[]) groups.elementAt(index);
        if (group[0].home == townhall) return group;
      }
      return null;
    } else return null;
  }

  public void setGroupState(Vector groups, Building townhall, int offset, int state) {
    Villager[] group = findGroup(groups, townhall);
    if (group != null) {
      int base = randomInt(3, 6) * 100;
      for (int index = 0; index < group.length; index++) {
        if (offset < 0) {
          group[index].delay = index * 5 + base;
        } else {
          group[index].delay = offset;
        }
        group[index].state = (short) state;
        group[index].applyState();
        group[index].groupSize = (byte) group.length;
        // Members past the number of successful rolls from randomCounts are switched to state 5
        // after their state is applied.
        if (index >= successCount && state == 2 && offset < 0) group[index].state = 5;
      }
    }
  }

  private int sizeForLevel(int level) {
    if (level == 0) return 1;
    if (level == 1) return 3;
    if (level == 2) return 5;
    return 10;
  }

  public void spawnGroup(boolean type, Building townhall) {
    // A townhall has at most one group; a second spawn is refused while one exists.
    if (indexOfGroup(villagerGroups, townhall) < 0) {
      if (trySpend(townhall)) {
        int count = sizeForLevel(townhall.level);
        if (count > 0) {
          int[] edges = getEdgeIndices(townhall);
          int col = edges[0];
          int row = edges[1];
          Villager[] group = new Villager[count];
          for (int k = 0; k < count; k++) {
            // the last member of the group gets a kind that depends on the group size
            if (k == count - 1) {
              if (type) {
                // The last member's kind grows with group size: 3 + count - 1 for one type, 11 +
                // count - 1 for the other.
                group[k] = new Villager(this, 3 + count - 1, townhall, tiles[row][col]);
              } else {
                group[k] = new Villager(this, 11 + count - 1, townhall, tiles[row][col]);
              }
              group[k].homeIndex = (byte) tileIndex(townhall);
              group[k].state = 0;
              group[k].delay = k * 5;
            } else {
              if (type) {
                group[k] = new Villager(this, 2, townhall, tiles[row][col]);
              } else {
                group[k] = new Villager(this, 16, townhall, tiles[row][col]);
              }
              group[k].homeIndex = (byte) tileIndex(townhall);
              group[k].delay = k * 5;
              group[k].state = 0;
            }
          }
          villagerGroups.addElement(group);
          audio.play(22);
        }
      }
    }
  }

  public int indexOfGroup(Vector groups, Building townhall) {
    if (groups != null) {
      for (int index = 0; index < groups.size(); index++) {
        if (((Villager[]) groups.elementAt(index))[0].home == townhall) return index;
      }
      return -1;
    } else return -1;
  }

  public int findFlaggedGroup(Vector groups) {
    if (groups != null) {
      for (int index = 0; index < groups.size(); index++) {
        Villager[] group = (Villager[]) groups.elementAt(index);
        for (int k = 0; k < group.length; k++) {
          if (group[k].flagged) return index;
        }
      }
      return -1;
    } else return -1;
  }

  public void removeGroup(Vector groups, Building townhall) {
    if (groups != null) {
      for (int index = 0; index < groups.size(); index++) {
        Villager[] group = (Villager[]) groups.elementAt(index);
        if (group[0].home == townhall) {
          for (int k = 0; k < group.length; k++) {
            group[k].status = 5;
          }
          // Removal stops at the first group of this townhall; members get status 5 before leaving
          // the list.
          groups.removeElementAt(index);
          return;
        }
      }
    } else return;
  }

  public int[] randomCounts(int level) {
    // The number of rolls is level - 10, so level 11 gives one roll; each succeeds with about a 60
    // percent chance.
    int count = level - 11 + 1;
    successCount = count;
    int[] counts = new int[14];
    for (int n = 0; n < count; n++) {
      if (randomInt(0, 100) <= 60) {
        int hits = randomInt(0, 7);
        for (int j = 0; j < hits; j++) {
          int idx = randomInt(0, counts.length - 1);
          // Index 9 gets ten times the usual amount.
          if (idx == 9) counts[idx] += randomInt(1, 3) * 10;
          else counts[idx] += randomInt(1, 3);
        }
      } else successCount--;
    }
    // If every roll failed the result is all zeros.
    if (successCount <= 0) counts = new int[14];
    return counts;
  }

  private boolean trySpend(Building townhall) {
    // The spawn cost uses a full period's upkeep of workers * 100.
    townhall.upkeep = (short) (townhall.workers * 100);
    if (canAfford(townhall)) {
      spend(townhall);
      return true;
    }
    return false;
  }

  static int getPendingCost(Townsmen3 townsmen) {
    return townsmen.extraValue;
  }

  static boolean setPaused(Townsmen3 townsmen, boolean paused) {
    townsmen.extraFlag = paused;
    return paused;
  }

  static int setPendingCost(Townsmen3 townsmen, int cost) {
    townsmen.extraValue = cost;
    return cost;
  }

}
