import javax.microedition.lcdui.Graphics;

/**
 * A walker on the map. It always stands in the walkers list of the cell at posX/posY, which is
 * how it gets updated and drawn, and it is seen only while it walks a step to destX/destY.
 * Jobs: 0 resident, 1 worker, 2 to 16 and 20 group members (the last one of a group leads it),
 * 17 and 18 event villagers. saveVillager keeps every field but game, stamp, spriteFrame (rebuilt
 * from job and state), dismissed and idle.
 */
class Villager {
    /**
     * Only update compares it with elapsedTicks, so a villager moves at most once per tick.
     */
    private final Townsmen3 game;
    private int stamp;
    byte job;
    // 0 walks to targetCell, 2 walks home; 3 works (a worker at home, an event villager at its
    // target) or, for a resident, walks home loaded; 1 and 4 wait; 5 is lost on a group trip.
    short state;
    // 1 worker ready, 3 finished or released, 5 group removed
    byte status;
    GameState home;
    GameState targetCell;
    byte posX;
    byte posY;
    byte destX;
    byte destY;
    // Ticks spent on the current step; every 6 ticks the villager reaches the next cell.
    byte animFrame;
    byte heading;
    // Resource whose icon is shown while walking, -1 for none.
    byte subMode = -1;
    int delay;
    short timer;
    byte homeIndex;
    byte groupSize;
    boolean flagged;
    boolean triggered;
    short progress;
    int carried;
    int[] resources = new int[14];
    byte spriteFrame;
    boolean dismissed;
    boolean idle;

    Villager(Townsmen3 game, int job) {
        this.game = game;
        this.job = (byte) job;
        // Event villagers 17 and 18 have their own sprite; every other job starts on 26, which
        // arriveHome restores for a resident.
        spriteFrame = (byte) (job == 17 ? 38 : job == 18 ? 39 : 26);
    }

    Villager(Townsmen3 game, int job, GameState home, GameState targetCell) {
        this(game, job);
        this.home = home;
        this.targetCell = targetCell;
        if (job == 0) {
            // A new resident waits at home for 100 to 600 ticks before act picks a place to walk
            // to.
            state = 1;
            timer = (short) Townsmen3.randomInt(100, 600);
        } else if (job == 1) {
            // A new worker starts at home, working and ready, so finishTrip accepts it at once.
            state = 3;
            status = 1;
        }
        setPosition(home.column, home.row);
    }

    void setPosition(int x, int y) {
        // posX/posY still name the old cell here. On a new villager that is cell 0,0, where
        // removeElement finds nothing and changes nothing.
        game.grid[posY][posX].walkers.removeElement(this);
        // With dest equal to the position the villager stands still and draw skips it.
        posX = destX = (byte) x;
        posY = destY = (byte) y;
        game.grid[y][x].walkers.addElement(this);
    }

    void start() {
        state = 0;
        delay = 0;
        timer = 0;
    }

    // Called by setGroupState after it sets state and delay. Long waits run in timer.
    void applyState() {
        // timer is a short, so a delay above 32767 wraps. Resetting dest drops an unfinished step,
        // and the villager stands and shows nowhere.
        timer = (short) delay;
        delay = 0;
        destX = posX;
        destY = posY;
        animFrame = 0;
    }

    void update() {
        // A villager that stepped into a cell visited later in the same tick is not moved twice.
        if (stamp == game.elapsedTicks) {
            return;
        }
        stamp = game.elapsedTicks;
        // The group is gone, so the member leaves the map and keeps status 5.
        if (status == 5) {
            release(false);
            return;
        }
        if (delay > 0) {
            delay--;
            return;
        }
        if (timer > 0) {
            timer--;
            return;
        }
        if (destX != posX || destY != posY) {
            // A step lasts 6 ticks. On the sixth the villager enters the cell, and in the same
            // tick it picks the next step or acts.
            if (++animFrame < 6) {
                return;
            }
            animFrame = 0;
            setPosition(destX, destY);
        }
        // State 0 heads for targetCell and state 2 for home, and so does a resident in state 3.
        // Every other state calls act.
        GameState goal = state == 0 ? targetCell : state == 2 || job == 0 && state == 3 ? home : null;
        if (goal == null) {
            act();
        } else if (goal.column != posX || goal.row != posY) {
            // One step of the staggered grid, by the same rules as stepsBetween.
            int dx = goal.column - posX;
            int dy = goal.row - posY;
            int odd = posY & 1;
            boolean right = dx > 0 || dx == 0 && odd == 0;
            boolean down = dy > 0 || dy == 0 && posY == 0;
            // Example: from (4,3) to (6,3), odd is 1, the goal lies right and the row is the same
            // but not row 0, so the step goes up to (5,2) with heading 1.
            destX = (byte) (posX + (right ? odd : odd - 1));
            destY = (byte) (posY + (down ? 1 : -1));
            heading = (byte) ((down ? 2 : 0) + (right ? 1 : 0));
            flagged = false;
        } else if (state == 0) {
            arriveOut();
        } else {
            arriveHome();
        }
    }

    private void act() {
        if (job == 0) {
            // The town hall's own resident walks to another building instead.
            targetCell = home == game.city ? game.pickRandomTile(2, 0) : game.city;
            if (targetCell == null || targetCell == home) {
                targetCell = null;
                timer = (short) Townsmen3.randomInt(100, 600);
            } else {
                state = 0;
            }
        } else if (job == 1) {
            // Ready at home: goes to the town hall with the output or for missing inputs.
            byte[] recipe = recipe();
            status = 1;
            if (targetCell == null || recipe == null) {
                return;
            }
            int out = recipe[14];
            boolean go = out >= 0 && home.stock[out] > 0;
            // The output alone is reason to go. Otherwise any input the batch lacks is, checked
            // from 13 down to 0.
            for (int k = 14; !go && --k >= 0; ) {
                go = need(recipe, k) > 0;
            }
            if (go) {
                if (out >= 0) {
                    // A trip carries at most 100: from 250 in stock it takes 100 and leaves 150.
                    carried = Math.min(home.stock[out], 100);
                    home.stock[out] -= carried;
                    resources[out] = carried;
                    subMode = (byte) (carried > 0 ? out : -1);
                }
                state = 0;
                status = 0;
            }
        } else if (job == 17 || job == 18) {
            // An event villager works 700 ticks, or stops early once its cell is no longer marked.
            if (++progress >= 700 || !targetCell.marked) {
                freeTarget();
                state = 2;
            }
        } else if (state >= 4) {
            // The group is removed once no member is still out.
            flagged = false;
            Villager[] group = game.findGroup(game.villagerGroups, home);
            // With no group i starts at 0, so the loop ends at once and never reads group.
            int i = group == null ? 0 : group.length;
            // It stops at the last member still below state 4; i < 0 means all are back.
            while (--i >= 0 && group[i].state >= 4) {
            }
            if (group == null) {
                status = 5;
            } else if (i < 0) {
                game.removeGroup(game.villagerGroups, home);
            }
        }
    }

    private void arriveOut() {
        if (job == 0) {
            state = 3;
            spriteFrame = (byte) (home.type == 13 ? 29 : 27);
        } else if (job == 1) {
            // Delivers at the town hall and brings back what the next batch needs.
            unload(targetCell, true);
            byte[] recipe = recipe();
            for (int k = 14; recipe != null && --k >= 0; ) {
                int need = need(recipe, k);
                if (need > 0) {
                    // need never exceeds the town hall's stock, so this leaves it at zero or
                    // above. subMode ends on the lowest slot taken.
                    targetCell.stock[k] -= need;
                    resources[k] = need;
                    carried += need;
                    subMode = (byte) k;
                }
            }
            state = 2;
        } else if (job == 17 || job == 18) {
            // The occupied cell shows the marker of this job and the progress bar out of 700.
            targetCell.marked = true;
            targetCell.selected = job == 18;
            progress = 0;
            state = 3;
        } else {
            // Members wait off the map at the corner. The leader comes last and sends them back
            // with goods, a type-true group after 300 ticks, a type-false one later and maybe
            // fewer.
            state = 1;
            flagged = true;
            // Jobs 2 and 16 only wait. The others draw goods and set the whole group's state and
            // delay.
            if (job != 2 && job != 16) {
                boolean safe = job < 11 || job == 12;
                // A type-true job draws with job + 8, so job 5 draws with 13.
                int[] goods = game.randomCounts(safe ? job + 8 : job);
                game.setGroupState(game.villagerGroups, home, safe ? 300 : -1, 2);
                Villager[] group = game.findGroup(game.villagerGroups, home);
                if (group != null) {
                    // The goods go only to the first member, who unloads them at the town hall;
                    // the others come back empty.
                    group[0].resources = goods;
                }
            }
        }
    }

    private void arriveHome() {
        if (job == 0) {
            state = 1;
            spriteFrame = 26;
            targetCell = null;
            timer = (short) Townsmen3.randomInt(100, 600);
        } else if (job == 1) {
            unload(home, false);
            state = 3;
        } else if (job == 17 || job == 18) {
            status = 3;
            release(false);
        } else {
            unload(game.city, true);
            // State 4 waits in act until every member is back.
            state = 4;
        }
    }

    // The home's recipe row: inputs 0..13, output slot 14 (-1 none), output amount 15.
    private byte[] recipe() {
        if (home.type < 6 || home.recipe < 0) {
            return null;
        }
        // Example: type 7, level 1, recipe 2 reads table 1, row 5.
        return Townsmen3.recipeTable[home.type - 6][home.level * 3 + home.recipe];
    }

    // What the next batch still lacks of input k, as far as the town hall has it.
    private int need(byte[] recipe, int k) {
        // Example: recipe 4 at speed 100 wants 20. With 5 at home it lacks 15, and with 10 at the
        // town hall it gets 10. The result is negative when the home holds more than it wants.
        return Math.min(recipe[k] * 5 * home.speed / 100 - home.stock[k], targetCell.stock[k]);
    }

    // At the town hall every stock but gold (9) is capped by its capacity.
    private void unload(GameState cell, boolean capped) {
        for (int k = 14; --k >= 0; ) {
            if (resources[k] > 0) {
                cell.stock[k] += resources[k];
                resources[k] = 0;
                if (capped && k != 9) {
                    // storageLimits is indexed by type - 6, so a capped cell must have type 6 or
                    // above.
                    cell.stock[k] = Math.min(cell.stock[k], Townsmen3.storageLimits[cell.type - 6][k][cell.level]);
                }
            }
        }
        carried = 0;
        subMode = -1;
    }

    private void freeTarget() {
        // Only an event villager that is working occupies its cell.
        if ((job == 17 || job == 18) && state == 3) {
            targetCell.marked = false;
            if (job == 18) {
                targetCell.selected = false;
            }
        }
    }

    // After dismissed or idle is set: idle frees the occupied cell, dismissed sends it home.
    void refresh() {
        if (idle) {
            freeTarget();
        }
        if (dismissed) {
            state = 2;
        }
    }

    // Back home at once, as when it arrives there.
    void reset() {
        freeTarget();
        setPosition(home.column, home.row);
        // Every branch of arriveHome except the event villager's replaces this state.
        state = (short) (job == 0 ? 3 : 2);
        arriveHome();
    }

    // Takes the villager off the map; with free set it also frees the cell it occupies.
    void release(boolean free) {
        if (free) {
            freeTarget();
        }
        game.grid[posY][posX].walkers.removeElement(this);
        // Status 5 is kept so that act does not meet a released member of a removed group as
        // finished.
        if (status != 5) {
            status = 3;
        }
    }

    // Asked by a building of type 6, 7, 13 or 15: the batch is made, and the ready worker
    // carries it to the town hall.
    boolean finishTrip() {
        // Only a worker ready at home (status 1) completes the trip.
        if (status != 1) {
            return false;
        }
        game.produce(home);
        return true;
    }

    void draw(Graphics g) {
        if (destX == posX && destY == posY) {
            return;
        }
        int x = game.tileToPixelX(posX, posY) + 36;
        int y = game.tileToPixelY(posY) + 18;
        // The position is interpolated over the 6 ticks of a step: at animFrame 3 it is halfway
        // between the two cells.
        x += (game.tileToPixelX(destX, destY) + 36 - x) * animFrame / 6;
        y += (game.tileToPixelY(destY) + 18 - y) * animFrame / 6;
        // The frame alternates every 2 ticks: animFrame 0 and 1 give the heading's first frame, 2
        // and 3 its second, 4 and 5 the first again.
        drawAt(g, spriteFrame, heading * 2 + (animFrame >> 1 & 1), x, y);
        if (subMode >= 0) {
            drawAt(g, 20, game.iconOrder[subMode], x - 4, y - 28);
        }
    }

    private void drawAt(Graphics g, int spr, int frame, int x, int y) {
        // The sprite slots are shared by all villagers, so each one is drawn before the next
        // villager overwrites the slots.
        game.spriteFrames[spr] = (byte) frame;
        game.spriteX[spr] = (short) x;
        game.spriteY[spr] = (short) y;
        game.drawSprite(g, spr);
    }
}
