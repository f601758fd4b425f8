/*
 * Runs one level of a catch-and-throw mini-game on a tile map. Items live in a flat int array of
 * 16-int records, and each record steps through numbered states that decide how it moves, lands,
 * is thrown and what it does to health, the delivered count or the slow effect. startLevel must
 * run first: it allocates slots, hintState and the sprite arrays, places actors from the layout
 * bytes and sets the tuning. tick then moves every item with moveItems, dispatches input to the
 * launch, trigger, catch and release handlers, spawns new items on a timer and raises difficulty
 * each day. paint draws the backdrop, hint glyphs, items and actor sprites from the same shared
 * arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TruckGame extends Sprite implements Runnable, GameListener {

   // 15 ints per actor: spawn point, vehicle and catcher positions and flags
   private int[] actorState = new int[45];
   
   /**
    * Pairs of (item kind, first day). A pair is eligible once its day is nonzero and no later than
    * the current day. With {0,1,1,2,2,6}, day 1 allows only kind 0, days 2 to 5 allow kinds 0 and
    * 1, and day 6 on allows all three.
    */
   private int[] spawnSchedule;       
   /**
    * Amount of accumulated dt, in the same milliseconds moveItems divides by 1000, after which
    * tick advances the day and steps the difficulty.
    */
   private int tickLimit;             
   
   /**
    * One bit per input handler in play. Bits 1, 2 and 4 launch or release for actors 0 to 2, and
    * bits 8, 16 and 32 trigger or catch for them; 63 enables all six.
    */
   private int actionMask;            
   /**
    * Indexed by actor; paint draws an entry only while bit 0 of that actor's offset 14 is set.
    */
   private Sprite[] grannySprites;    
   /**
    * Indexed by actor; drawn only while bit 0 of the actor's offset 7 is set.
    */
   private Sprite[] truckSprites;     
   /**
    * When true, actors are painted before the items, so items cover them.
    */
   private boolean drawSpritesFirst;  
   
   /**
    * Ten triples of (visible, x, y), one per hint glyph; paint draws glyph i + 14 for each visible
    * triple i.
    */
   private int[] hintState;
   /**
    * Base sprite that item and truck sprites are copied from in startLevel.
    */
   private Sprite spriteTemplate;
   

   /**
    * Fills the name tables that startLevel binds later. containerNames becomes the item animation
    * names and binNames the person animation names in mode 65, both indexed as kind * 3 + variant.
    * plantNames is indexed by layout id for code 7.
    */
   public TruckGame(int mode) { 
      super(null, 2, 65, false);
      String[] itemNames = {"jar", "jarhold", "jarfall", "", "baghold", "bagfall", "bottle", "bottlehold", "bottlefall",
            "apple", "apple", "applefall", "banana", "banana", "banana", "cabbage", "cabbage", "cabbage", "jumper",
            "jumperhold", "jumperfall"};
      String[] peopleNames = {"granny", "granny", "granny", "babe", "babe", "babe", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""};
      containerNames = new String[]{"jar", "jar", "jarfall", "can", "can", "canfall", "apple", "apple", "applefall"};
      String[] vehicleNames = {"bus", "bus", "bus", "boat", "boat", "boat", "train", "train", "train", "plane", "plane",
            "plane"};
      binNames = new String[]{"binidle", "binlick", "binidle", "binidle", "binlick", "binidle", "binidle", "binlick",
            "binidle", "", "", ""};
      plantNames = new String[]{"tree", "fire1", "fire2", "fire3", "fire4", "fire5", "fire6", "burnt"};
      introPhase = 0;
   }

   /**
    * Clears to backColor, then draws the backdrop scrolled by cameraX, the hint glyphs and the
    * items. Actors go either before or after the items depending on drawSpritesFirst, and the
    * overlay is drawn last so it stays on top.
    */
   public final void paint(Graphics g) {
      g.setColor(backColor);
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawBackdrop(g, cameraX, 0);
      if (drawSpritesFirst) {
         for (int i = 0; i < 3; ++i) {
            int base = i * 15;
            // Bit 0 of offset 14 shows the person sprite at offsets 10 and 11; bit 0 of offset 7
            // shows the truck at offsets 3 and 4.
            if ((actorState[base + 14] & 1) != 0) {
               grannySprites[i].draw(g, (actorState[base + 10] - cameraX), actorState[base + 11]);
            }
            if ((actorState[base + 7] & 1) != 0) {
               truckSprites[i].draw(g, (actorState[base + 3] - cameraX), actorState[base + 4]);
            }
         }
      }
      
      // Hint triple i sits at hintState[i * 3], so hints 0 to 9 map to glyphs 14 to 23.
      for (int i = 0; i < 10; ++i) {
         if (hintState[i * 3] != 0) {
            game.digitFont.drawGlyph(g, (i + 14), (hintState[(i * 3 + 1)]- cameraX), (hintState[(i * 3 + 2)]), false);
         }
      }
      

      // each item takes 16 ints in slots; positions are 8.8 fixed point
      for (int i = 0; i < slots.length; i += 16) {
         // A kind of -1 marks a free record. Offsets 2 and 3 hold the position in 8.8, so shifting
         // right by 8 gives pixels before the camera offset is applied.
         if (slots[i] != -1) { 
            int sx = (slots[(i + 2)] >> 8) - cameraX;
            int sy = (slots[(i + 3)] >> 8);
            // Items in state 3, which triggerItem sets, get a white disc of diameter 2 * scale
            // centred on them; with scale 16 that is a 32 pixel disc from sx - 16.
            if (slots[(i + 13)] == 3) {
               int size = scale << 1;
               g.setColor(16777215);
               g.fillArc(sx - (size >> 1), sy - (size >> 1), size, size, 0, 360);
            }
            // Special kinds 7 and 8 use effect frames 0 and 1; every other kind uses the sprite at
            // index i / 16, one per record.
            switch (slots[i]) {
               case 7: {
                  effects.draw(g, 0, sx, sy, false);
                  break;
               }  
               case 8: {
                  effects.draw(g, 1, sx, sy, false);
                  break;
               }
               default: {
                  itemSprites[(i / 16)].draw(g, sx, sy);
                  break;
               }
            }
         }
      }
      // Same loop as the one before the items, taken when actors are meant to appear in front.
      if (!drawSpritesFirst) {
         for (int i = 0; i < 3; ++i) {
            int base = i * 15;
            if ((actorState[base + 14] & 1) != 0) {
               grannySprites[i].draw(g, (actorState[base + 10] - cameraX), actorState[base + 11]);
            }
            if ((actorState[base + 7] & 1) != 0) {
               truckSprites[i].draw(g, (actorState[base + 3] - cameraX), actorState[base + 4]);
            }
         }
      }

      engine.drawOverlay(g);
   }

   /**
    * Drives the level by state. State 0 moves items and, in mode 65, runs a scripted sequence
    * stepped by introPhase. State 1 is normal play with input, spawning and difficulty. States 2,
    * 3 and 4 hand over to the overlay, results and menu. Each intro phase returns as soon as it
    * advances, so at most one phase changes per tick.
    */
   public final void tick(int dt) {
      
	   switch (state) {
         case 0: {
            moveItems(dt);
            updateSprites();
            if (mode == 65) {
               switch (introPhase) {
                  case 0:
                     // Puts a kind 0 item in record 0 for actor 2 at actor 2's spawn point
                     // (offsets 30 and 31 are 2 * 15 and 2 * 15 + 1).
                     spawnItem(0, 0, 2, actorState[30], actorState[31]);
                     introPhase = 1;
                     return;
                  
                  
                  case 1: {
              
                     int range;
                     // Steps right from actor 2's spawn x in units of scale until probeTile
                     // reports flag 32. With scale 16 and that tile three steps away, range ends
                     // at 48.
                     for (range = 0; (probeTile(((actorState[30]) + range), actorState[31], 4) & 32) == 0; range += scale) ;
                     
                     // Advances once item 0 is more than half that distance right of the spawn
                     // point; in the example above that is beyond 24 pixels.
                     if (((slots[2] >> 8) - actorState[30]) > (range / 2)) {
                        
                        introPhase = 2;
                        return;
                     }
                     break;
                  }
                  case 2:
                     // Waits until item 0 stands on a tile with flag 32, the same flag triggerItem
                     // requires.
                     if ((tileFlags((slots[(2)] >> 8), (slots[3] >> 8)) & 32) != 0) {
                 
                        game.setSoundEnabled2(false);
                        introPhase = 3;
                        return;
                     }
                     break;
                  case 3:
               
                     // Hint 9 (triple at index 27) blinks, visible for the first 250 ms of every
                     // 500 ms.
                     hintState[27] = (System.currentTimeMillis() % 500 < 250) ? 1 : 0;
                    
                     
                     // Condition 9 is the one that triggers actor 2 in play, so the step is shown
                     // with the same input. triggerItem marks item 0 as state 3.
                     if (game.checkCondition(9)) {
                           
                  
                        hintState[27] = 1;
                        
                        triggerItem(2, false);
                        introPhase = 4;
                        return;
                     }
                     break;
                  case 4:
                
                     // Hint 4 (triple at index 12) blinks the same way while waiting for the
                     // launch input.
                     hintState[12] = (System.currentTimeMillis() % 500 < 250) ? 1 : 0;
                   
                     if (game.checkCondition(4)) {
                        
            
                        // Launches only once record 0 really is in state 3, so the throw sequence
                        // always starts from a marked item.
                        if (slots[(13)] == 3) {
                           hintState[12] = 1;
                          
                           game.setSoundEnabled2(true);
                           launchItem(1);
                           introPhase = 5;
                           return;
                        }
                     }
                     break;
                  case 5: {
                     // The sequence ends, and results are shown, once every record is free again.
                     int activeCount = 0;
                     for (int i = 0; i < slots.length; i += 16) {
                        if (slots[i] != -1) {
                           activeCount++;
                        }
                     }
                     if (activeCount == 0) {
                        state = 3;
                     }
                     break;
                  }
               }
            }
            
            break;
         }
         case 1: {
            moveItems(dt);
            updateSprites();
            // In mode 51 a trigger marks only the rightmost matching item instead of all of them.
            boolean useDrop =(mode == 51);
            // Each enabled bit is paired with one condition. In mode 34 the launch inputs call
            // releaseSplash and the trigger inputs call catchItem instead.
            if ((actionMask & 1) != 0 &&game.checkCondition(1)) {
               if (mode != 34) {
                  launchItem(0);
               }
               else {
            	   releaseSplash(0);  
               }
            }
            if ((actionMask & 8) != 0 &&game.checkCondition(3)) {
               if (mode==34) {
            	   catchItem(0);
               }
               else {
            	   triggerItem(0, useDrop);
               }
            }
            if ((actionMask & 2) != 0 &&game.checkCondition(4)) {
               if (mode != 34) {
                  launchItem(1);
               }
               else {
                  releaseSplash(1);   
               }
            }
            if ((actionMask & 16) != 0 && game.checkCondition(6)) {
               if (mode==34) {
            	   catchItem(1);
               }
               else {
            	   triggerItem(1, useDrop);
               }
            }
            if ((actionMask & 4) != 0 &&game.checkCondition(7)) {
               if (mode == 34) {
                  releaseSplash(2);
               }
               else {
            	   launchItem(2);
               }
            }
            if ((actionMask & 32) != 0 &&game.checkCondition(9)) {
               if (mode ==34) {
        		  catchItem(2);
               }
               else {
            	   triggerItem(2, useDrop);
               }
            }

            // A spawn is tried at most once per spawnInterval; lastTick is reset even when no free
            // record exists, so a full array waits a whole interval.
            if ((now - lastTick) > spawnInterval) {
              
            	lastTick = now;      
               
               // Offset of the first free record, or -1 when all 16 are in use.
               int itemId = -1; 
               for (int i = 0; i < slots.length; i += 16) { 
                  if (slots[i] == -1) {
                     itemId = i; 
                     break;
                  }
               }
               if (itemId != -1) {
                 
            	  int kind;
                  // A zero from randomInt(energy) picks one of the special kinds 7 or 8; any other
                  // value picks a scheduled kind.
                  if (game.randomInt(energy) != 0) { 
                     int picked = 0;
                     // Skips toSkip eligible pairs to land on the chosen one. On day 2 with the
                     // mode 65 schedule, toSkip 1 skips kind 0 and picks the pair at index 2, kind
                     // 1. If nothing matches, picked stays 0.
                     int toSkip = game.randomInt(spawnCount); 
                     for (int i = 0; i < spawnSchedule.length; i += 2) {     
                        if (spawnSchedule[(i + 1)] != 0 && spawnSchedule[(i + 1)] <= day) {
                           if (toSkip == 0) { 
                              picked = i;
                              break;
                           }
                           toSkip--; 
                        }
                       }
                     
                     kind = spawnSchedule[picked];
                  } 
                  else { 
                     int[] specialKinds = new int[]{7, 8};
                     kind = specialKinds[game.randomInt(specialKinds.length)];
                  }
                  
                  // The item appears at a random actor's spawn point, offsets 0 and 1 of that
                  // actor.
                  int actor = game.randomInt(3); 
                  int sx = actorState[(actor * 15)]; 
                  int sy = actorState[(actor * 15 + 1)];
                  boolean okToSpawn = true; 
                  
                  // no new item right next to another one of the same actor
                  for (int i = 0; i < slots.length; i += 16) {
                     // Only live items of the same actor block a spawn, and only when they are
                     // less than scale pixels horizontally from its spawn point.
                     if (slots[i] == -1 || slots[(i + 1)] != actor) { 
                        continue;
                    }
                     if ((game.absInt(((slots[(i + 2)] >> 8) -  actorState[(actor * 15)]))) < scale) {
                        okToSpawn = false;
                        break;
                     }
                  }
                  if (okToSpawn) {
                     spawnItem(itemId, kind, actor, sx, sy);
                  }
               }
            }

            // Each time more than tickLimit ms have passed, the day advances and the difficulty
            // steps. In mode 65 the interval drops by 535 from 4650: 1440 after six days, then
            // 905, which is clamped to 1200.
            frameTimer += dt; 
            if (frameTimer > tickLimit) { 
               day++; 
              
               spawnInterval += intervalStep; 
               if (spawnInterval < intervalMin) {
                  spawnInterval = intervalMin;
               }
               
               velocityX += accelX; 
               // When the new value's magnitude exceeds maxVelX's, it is replaced by maxVelX
               // itself, sign included.
               velocityX = (game.absInt(velocityX) > game.absInt(maxVelX)) ? maxVelX : velocityX;
               
               velocityY += accelY;
               velocityY = (game.absInt(velocityY) > game.absInt(maxVelY)) ? maxVelY : velocityY;
               
               // energyRegen is negative in mode 65, so energy falls by 2 a day from 70 until it
               // is held at 50.
               energy += energyRegen;
               if (energy < energyMin) {
                  energy = energyMin;
               }
               
               // Eligible pairs may have grown with the new day, so the count toSkip draws from is
               // refreshed.
               countSpawns(); 

               frameTimer = 0;
            }
            
            advance();


            // The level counts as done once delivered is greater than the stored value for the
            // current level.
            if (delivered > game.bestTimes[game.currentLevel]) {
            
               levelDone = true;
            }
            // Finishes only while not already in state 4, clamping negative health to zero first.
            if (health <= 0&&state!=4) { 
               health = 0;
               finishLevel();
            }
            // The slow effect set by kind 8 ends after its deadline; until then moveItems halves
            // dt.
            if (slowed && now > slowUntil) { 
               
               slowed = false;
            }
            break;
         }
         case 2: {
         
            engine.flushOverlay(); 
            break;
         }
         case 3:    { showResults(); break; }   
         case 4:    { showMenu();   break; }  
      }
      
   }

  
   /**
    * Looks for the actor's items in state 1 standing on a flag-32 tile (any tile in mode 51) and
    * marks them as state 3, ready for launchItem. With dropAll, only the one with the largest 8.8
    * x is marked; otherwise every match is marked.
    */
   private void triggerItem(int actorIndex,boolean dropAll){
	   int actorslot = -1;
	   int bestRight = 0;
	   boolean anyFound = false;
	   for (int i = 0; i < slots.length; i += 16) { 
         int state = slots[(i + 13)];
         if (slots[i] != -1 && state == 1 && slots[(i + 1)] == actorIndex) { 
            int itemTileX = (slots[(i + 2)] >> 8); 
            int itemTileY = (slots[(i + 3)] >> 8); 
           
            if ((tileFlags(itemTileX, itemTileY) & 32) != 0|| mode==51) {
               if (dropAll) {  
                  // The raw 8.8 values compare in the same order as pixels, so the largest stays
                  // the rightmost.
                  if (slots[(i + 2)] > bestRight) {  
                     bestRight = slots[(i + 2)]; 
                     actorslot = i;  
                     anyFound = true;
                  }
               }
               else {
                  anyFound = true;
                  slots[(i + 13)] = 3;    
               }
            } 
         }
      }
	   if (dropAll&&actorslot != -1) 
         slots[(actorslot + 13)] = 3;    
	   
	   if(!anyFound)
		   health = health;
	   
	   
   }
   
   /**
    * Sends every item in state 3, whatever its actor, upward in state 6, aimed at the person of
    * actorIndex (offsets 10 and 11). The start speed is a sixth of maxVelY; with scale 16 that is
    * 14336 * 16 / 6, giving a vertical velocity of -38229. Mode 17 always throws to actor 0.
    */
   private void launchItem(int actorIndex){
	   if (mode == 17) actorIndex = 0; 
	   for (int i = 0; i < slots.length; i += 16) { 
         if (slots[i] == -1) continue; 
           
         
         if (slots[(i + 13)] == 3) {
            slots[(i + 8)] = 0; 
            slots[(i + 9)] = -maxVelY / 6;
            slots[(i + 13)] = 6;      
            // Bit 1 of offset 15 records that the item has been launched; offset 14 keeps the
            // actor it was thrown to.
            slots[(i + 15)] |= 1;
            slots[(i + 14)] = actorIndex; 
            slots[(i + 4)] = actorState[((actorIndex * 15) + 10)];
            slots[(i + 5)] = actorState[(actorIndex * 15 + 11)];
            // The raise animation is set only when it is not already playing, so repeated launches
            // do not restart it.
            if (grannySprites[0] != null) {
               Sprite curSprite = grannySprites[0].currentSprite();
               if (curSprite == null || !curSprite.animName.equals("raise")) {
                  grannySprites[0].setAnim("raise"); 
               }
            }
         }
      }
   }
 
   /**
    * Handles only the first of the actor's items in state 11. Kind 9 is thrown at the actor's
    * person. Any other kind parks at the truck in state 12 when the actor has no parked item, or
    * is removed when it already has one. Items of the actor still in state 1 get bit 2 of offset
    * 15 instead.
    */
   private void catchItem(int actorIndex){
	   boolean done = false;
	   for (int i = 0; i < slots.length; i += 16) { 
         int key = slots[i]; 
         if (key == -1 || slots[(i + 1)] != actorIndex) { 
            continue;
        }
         int state = slots[(i + 13)];
         if (!done && state == 11) { 
            
           switch (key) {
             
            case 9: { 
               slots[(i + 14)] = actorIndex; 
               slots[(i + 4)] = actorState[(actorIndex * 15 + 10)];
               slots[(i + 5)] = actorState[(actorIndex * 15 + 11)];
               aimItem(i); 
               slots[(i + 13)] = 7; 
               itemSprites[(i / 16)].setAnim("wind"); 
               break;
            }
          
            
            default: { 
               int splash = findIdleItem(actorIndex);
               if (splash == -1) {  
                  slots[(i + 13)] = 12; 
                  // Truck position from offsets 3 and 4 is converted to 8.8 so the item sits
                  // exactly on it while parked.
                  slots[(i + 2)] = (actorState[(actorIndex * 15 + 3)]) << 8; 
                  slots[(i + 3)] = (actorState[(actorIndex * 15 + 4)]) << 8; 
                  // The parked timer starts at zero; state 12 adds dt to it and releaseSplash
                  // compares it.
                  slots[(i + 12)] = 0; 
                  itemSprites[(i / 16)].setAnim((String) null); 
                  truckSprites[actorIndex].setAnim("fill"); 
                  truckSprites[actorIndex].queueAnim("ready");
               }
               else { 
                  
                  clearItem(i); 
                  truckSprites[actorIndex].setAnim("stream"); 
                  truckSprites[actorIndex].queueAnim("ready"); 
               }
               break;
            }
           
            
         }
           
            // Set after the first state-11 item, so later ones of this actor wait for another
            // call.
            done = true; 
         }
         else if (state == 1) { 
            slots[(i + 15)] |= 2;
         }
      }
   }
    
   
   /**
    * Picks the item that has been parked longest: the state-12 item with the largest timer, the
    * first one on ties. It is thrown at actorIndex's person. The throw animation plays on the
    * truck of the item's own actor, which can differ from actorIndex.
    */
   private void releaseSplash(int actorIndex){
	   int topSlot = -1; 
	   int topTime = -1; 
       
	   for (int i = 0; i < slots.length; i += 16) { 
         if (slots[i] == -1 || slots[(i + 13)] != 12) { 
            continue;
        }
         int time = slots[(i + 12)];
         
         if (topTime == -1 || time > topTime) {
            topTime = time;
            topSlot = i;
         }
      }
       

      if (topSlot != -1) {
         slots[(topSlot + 14)] = actorIndex;   
         slots[(topSlot + 4)] = actorState[(actorIndex * 15 + 10)];
         slots[(topSlot + 5)] = actorState[(actorIndex * 15 + 11)];
         aimItem(topSlot); 
         slots[(topSlot + 13)] = 7; 
         itemSprites[(topSlot / 16)].setAnim("splash"); 
         int actor = slots[(topSlot + 1)];
         truckSprites[actor].setAnim("throw"); 
         truckSprites[actor].queueAnim(""); 
      }
   }
   
   /**
    * Advances each live item by its state. States 1 and 3 roll sideways, 2 drops to its spawn row,
    * 4 slides to a target and waits, 5 falls, 6 rises, 7 and 9 fly straight, 10 falls back, 11 and
    * 12 count time, and 13 lifts off. Halving dt while slowed halves every speed; for example, dt
    * 40 becomes 20.
    */
   private void moveItems(int dt)
   { if (slowed) dt = dt / 2; 
      for (int i = 0; i < slots.length; i += 16) {  
         if (slots[i] == -1) continue; 	
         	
         	
         int state = slots[(i + 13)];
         int moveX = slots[(i + 4)];
         int moveY = slots[(i + 5)];
         int key = slots[i];
 
    
         switch (state) {
            case 1:  
            case 3: {  
                // Velocities are 8.8 units per second. With scale 16, vx = 304 * 16 = 4864 and dt
                // = 40 give 194, about 0.76 pixels.
                int sx = slots[(i + 8)] * dt / 1000; 
                int sx1 =game.absInt( sx);
               
                // move in steps of at most one tile until a blocking tile is reached
                while (sx1 > 0) {
                  // Each pass moves at most originX pixels and tests the tile the item was on
                  // before the step. Flag 1 lets it keep rolling, and any other tile ends the move
                  // with the mode's outcome; the break after the switch leaves the loop.
                  int tx = slots[(i + 2)];
                  int ty = slots[(i + 3)];
                  slots[(i + 2)] += ((sx1 <= (originX << 8)) ? sx1 : (originX << 8)) * ((sx <= 0) ? -1 : 1);
                  if ((tileFlags((tx >> 8), (ty >> 8)) & 1) != 0) {
                     sx1 -= originX << 8; 
                    continue;
                  }
				switch (mode) {
                     case 17: {
                        settleItem(i);
                        break;
                     }
                     case 34: {
                        // Mode 34 snaps the item to the left edge of the next tile column and
                        // starts its state-11 timer at zero.
                        int drop = (toTile((tx >> 8))+1);
                      	slots[(i + 2)] = (drop * scale) << 8; 
                     	slots[(i + 13)] = 11; 
                        slots[(i + 12)] = 0; 
                        break;
                     }
                     case 51: {
                        // Mode 51 costs 5 health and frees the record at once.
                        health-= 5; 
                        clearItem(i); 
                        break;
                     }
                     case 65: {
                        // Mode 65 makes the item lift off in state 13. It starts at -1024 * scale
                        // and gains 1536 * scale per second, so vertical speed reaches zero after
                        // about 667 ms, when settleItem takes over.
                        slots[(i + 9)] = scale * -1024;  
                        slots[(i + 11)] = scale * 1536;  
                        slots[(i + 13)] = 13;  
                        if (key < 7) {
                           itemSprites[(i / 16)].setAnim(itemAnimNames[(key * 3 + 2)]); 
                        }
                        break;
                     }  
                    
                  }
                  break; 
               }
               break; 
            }
      
            case 2: { 
               applyGravity(i, dt); 
               // The resting row is the spawn y of the item's actor, in pixels, converted to 8.8.
               int dropLimit = (actorState[(slots[(i + 1)] * 15 + 1)]) << 8; 
               if (slots[(i + 3)] >= dropLimit) { 
                  slots[(i + 3)] = dropLimit;
                  if (key < 7) {
                     itemSprites[(i / 16)].setAnim(itemAnimNames[key * 3]); 
                  }
                  slots[(i + 13)] = 1; 
               }
               break;
            }
           
            // Slides right to target x, then holds for the 500 ms timer. The fall animation is set
            // only on the first frame at the target, while the timer still reads exactly 500. With
            // dt 40, the timer goes negative after 13 frames and the item starts falling.
            case 4: { 
               
                slots[(i + 2)] += slots[(i + 8)] * dt / 1000;
                if ((slots[(i + 2)] >> 8) >= moveX) { 
                   slots[(i + 2)] = moveX << 8;
                   if (slots[(i + 12)] == 500 && key < 7) {
                      itemSprites[(i / 16)].setAnim(itemAnimNames[(key * 3 + 2)]);
                   }
                   slots[(i + 12)] -= dt; 
                   if (slots[(i + 12)] < 0) {
                      slots[(i + 13)] = 5;
                   } 
                } 
               
               break;
            }
            // In mode 65, once the item drops below target y, a kind with category 1 costs 5
            // health. The truck bumps and the record is freed.
            case 5: { 
               applyGravity(i, dt); 
               if ((slots[(i + 3)] >> 8) > moveY && mode == 65) {
                    	 switch (kindTable[key][0]) { 
                         case 1: { 
                        	 health = health-5;
                            break;
                         }
                         default : {
                        	 break;
                         }
                     }
                     truckSprites[0].setAnim("truckbump");
                     truckSprites[0].queueAnim("truck");
                     clearItem(i);
               }
               break;
            }
            // Rises until vertical velocity is no longer negative, the top of the arc, then
            // re-aims straight at its target and flies in state 7.
            case 6: { 
               applyGravity(i, dt); 
               if (slots[(i + 9)] >= 0) { 
                  aimItem(i); 
                  slots[(i + 13)] = 7; 
               }
               break;
            }
            // Flies in a straight line. In mode 65, once x passes left of the target, the item
            // snaps to it and its category decides what happens: category 1 is a delivery that
            // must match the person's id, and kinds 7 and 8 apply their effects.
            case 7: {
               slots[(i + 2)] += slots[(i + 8)] * dt / 1000; 
               slots[(i + 3)] += slots[(i + 9)] * dt / 1000; 
              
               if (mode == 65) {
                  int thrower = slots[(i + 14)];
             
                    
                     if ((slots[(i + 2)] >> 8) < moveX) { 
                        slots[(i + 2)] = moveX << 8;
                        slots[(i + 3)] = moveY << 8;
                        // The person id at offset 8 is compared with the kind's second table
                        // entry. This local hides the mode field for the rest of the block.
                        int mode = actorState[(thrower * 15 + 8)];
                        int thrownItem = -1; 
                        if (key < 7) {
                           thrownItem = kindTable[key][1];
                        } 
                        switch (kindTable[key][0]) { 
                       
                           case 1: {
                              // a wrong catch costs health and sends the item back
                              if (thrownItem != mode) {
                            	  health-= 5; 
                                  slots[(i + 4)] = actorState[(thrower * 15)];
                                  slots[(i + 5)] = actorState[(thrower * 15 + 1)];
                                  slots[(i + 1)] = thrower;
                                  int mag = throwPower >> 10; 
                                  slots[(i + 8)] = mag * game.sine(32) >> 8;
                                  slots[(i + 9)] = -mag * game.cosine(32) >> 8;
                                  slots[(i + 13)] = 8;      
                                	   break;
                              }
                              
                            	  // A match counts a delivery and plays the person's animation at
                            	  // id * 3 + 1, then returns to the idle one at id * 3.
                            	  ++delivered; 
                                    clearItem(i);  
                                  grannySprites[thrower].setAnim(personNames[(((mode * 3) + 1))]); 
                                  grannySprites[thrower].queueAnim(personNames[mode * 3]);
                                  break;
                             
                           }
                          
                           default: { 
                              // Kind 7 restores 20 health, capped at maxHealth. Kind 8 slows all
                              // item motion for 10000 ms of now.
                              if (key == 7) { 
                            	  health = health + 20;
                            	   if (health > maxHealth)
                            		   health = maxHealth;
                              }
                              else if (key == 8) { 
                                  slowed = true;
                                  slowUntil = now + 10000; 
                              }
                               clearItem(i); 
                              break; 
                           }
                           
                        }
                     }
                  }
               
               break;
            }
            case 8: { 
               if (mode == 65)
            	   slots[(i + 13)] = 10;
               break;
            }
            case 9: {
               slots[(i + 2)] += slots[(i + 8)] * dt / 1000; 
               slots[(i + 3)] += slots[(i + 9)] * dt / 1000; 
               if ((slots[(i + 2)] >> 8) > moveX) {
                  slots[(i + 2)] = moveX << 8;
                  settleItem(i);
               }
               break;
            }
            
            // Falls under gravity while drifting. On dropping below target y, it takes the default
            // velocities again, returns to state 1 and stores its position as the new target.
            case 10: { 
               applyGravity(i, dt); 
               slots[(i + 2)] += slots[(i + 8)] * dt / 1000; 
               slots[(i + 3)] += slots[(i + 9)] * dt / 1000; 
               if ((slots[(i + 3)] >> 8) > moveY) { 
                  slots[(i + 8)] = velocityX; 
                  slots[(i + 9)] = velocityY;
                  slots[(i + 10)] = bounceX; 
                  slots[(i + 11)] = bounceY;
                  slots[(i + 3)] = moveY << 8;
                  slots[(i + 13)] = 1;        
                  slots[(i + 4)] = slots[(i + 2)]; 
                  slots[(i + 5)] = slots[(i + 3)];
               }
               break;
            }
            case 11: { 
               // Counts the time spent waiting. Kinds 7 and 9 are removed after 5000 ms.
               slots[(i + 12)] += dt; 
               int dur = slots[(i + 12)];
               switch (key) {
                 
                  case 7: 
                  case 9: {
                     if (dur > 5000) {
                        clearItem(i);
                     }
                     break;
                  }
                  
               
                  default: { 
                     if (dur < 0) { 
                        String frame = "bulge";
                        int num = (dur * 5) / 0 + 1; 
                        frame = new StringBuffer().append(frame).append(Integer.toString(num)).toString();
                     
                        itemSprites[(i / 16)].setAnim(frame); 
                     }
                     else { 
                        // The truck gushes and the item is freed, together with the actor's parked
                        // state-12 item if it has one.
                        int thrower = slots[(i + 1)];
                        truckSprites[thrower].setAnim("gush"); 
                        truckSprites[thrower].queueAnim(""); 
                        int parrot = thrower; 
                        clearItem(i); 
                        int splash = findIdleItem(parrot);
                        if (splash != -1) {
                           clearItem(splash);
                        }
                     }
                     break;
                  }
               }
               break;
            }
            case 12: { 
               // Counts the time spent parked; releaseSplash throws the one with the largest count
               // first.
               slots[(i + 12)] += dt; 
               break;
            }
            // Rising lift-off from mode 65 rolling: velocity climbs toward zero by the
            // acceleration at offset 11, and the item settles once it stops rising.
            case 13: {
               slots[(i + 3)] += slots[(i + 9)] * dt / 1000; 
               int vy = i + 9;
               slots[(vy)] += slots[(i + 11)] * dt / 1000; 
               if (slots[(vy)] >= 0) { 
                  settleItem(i);
               }
               break;
            }
         }
         itemSprites[(i / 16)].setActive(false); 
      }
   }

   /**
    * Reactivates the person and truck sprites of each actor whose visibility bits are set; tick
    * calls it right after moveItems.
    */
   private void updateSprites() { 
      for (int i = 0; i < 3; ++i) {
         if ((actorState[(i * 15 + 14)] & 1) != 0) {
            grannySprites[i].setActive(true); 
         }
         if ((actorState[(i * 15 + 7)] & 1) != 0) {
            truckSprites[i].setActive(true); 
         }
      }
   }

   /**
    * Must use the same eligibility rule as the spawn pick in tick, so the random skip count always
    * lands on an eligible pair. With the mode 65 schedule, day 2 gives 2 and day 6 gives 3.
    */
   private void countSpawns() { 
           spawnCount = 0; 
      for (int j = 1; j < spawnSchedule.length; j += 2) {    
         if (spawnSchedule[j] != 0 && spawnSchedule[j] <= day) { 
            ++spawnCount;
         }
      }
   }

   /**
    * Returns the offset of the actor's first parked (state 12) item, or -1 when it has none.
    */
   private int findIdleItem(int actorIndex) { 
      for (int i = 0; i < slots.length; i += 16) {
         if (slots[i] != -1 && slots[(i + 13)] == 12 && slots[(i + 1)] == actorIndex) {
            return i; 
         }
      }
      return -1; 
   }
 
   /**
    * Puts a live item into state 4 with a 500 ms hold. In mode 65 it slides toward actor 0's truck
    * (offsets 3 and 4) at 1024 * scale. Other modes send it to actor 1's person position (offsets
    * 25 and 26, which layout code 11 fills) with the current default motion.
    */
   private void settleItem(int i) { 
      if (slots[i] != -1) {
         slots[(i + 13)] = 4; 
         switch (mode) {
         
            case 65: {
               slots[(i + 12)] = 500; 
               slots[(i + 14)] = 0; 
               slots[(i + 4)] = actorState[3]; 
               slots[(i + 5)] = actorState[4];
               slots[(i + 8)] = scale * 1024; 
               slots[(i + 9)] = velocityY;
               slots[(i + 11)] = bounceY; 
               break;     
            }
            
            default: {
               slots[(i + 12)] = 500; 
               slots[(i + 14)] = 1; 
               slots[(i + 4)] = actorState[25]; 
               slots[(i + 5)] = actorState[26];
               slots[(i + 8)] = velocityX; 
               slots[(i + 9)] = velocityY;
               slots[(i + 10)] = bounceX; 
               slots[(i + 11)] = bounceY; 
               break; 
            }
          
         }
      }
   }

   /**
    * Fills a record with its kind, actor, the current default velocities and accelerations, and
    * the spawn point as its target. Only mode 65 also places it there, resting in state 1 with the
    * idle animation of kinds below 7.
    */
   private void spawnItem(int index, int kind, int actor, int sx, int sy) { 
      slots[index] = kind; 
      slots[(index + 1)] = actor; 
      slots[(index + 8)] = velocityX; 
      slots[(index + 9)] = velocityY;
      slots[(index + 10)] = bounceX; 
      slots[(index + 11)] = bounceY;
      slots[(index + 4)] = sx; 
      String initAnim = "";
      slots[(index + 5)] = sy; 
      slots[(index + 15)] = 0; 
      if (mode == 65) { 
         slots[(index + 2)] = sx << 8; 
         slots[(index + 3)] = sy << 8;
         slots[(index + 12)] = 0; 
         slots[(index + 13)] = 1; 
         if (kind < 7) {
            initAnim = itemAnimNames[(kind * 3)]; 
         }
      }
      itemSprites[index / 16].setAnim(initAnim); 
      if (mode == 65) {
         flags |= 16777216;
         flags |= 33554432; 
         GameCanvas hud;
         if (kind == 1 && (flags & 16777216) == 0) { 
            Sprite[] spr = new Sprite[]{spriteTemplate, (Sprite) null, sheetSprites[1]};
            int[] amts = new int[]{10, 1, 13};
            hud = (GameCanvas) engine;
            hud.hud.addSprites(-1, null, spr, amts); 
            flags |= 16777216; 
         }
         if (kind == 2 && (flags & 33554432) == 0) { 
            Sprite[] spr = new Sprite[]{spriteTemplate, (Sprite) null, sheetSprites[2]};
            int[] amts = new int[]{5, 1, 13};
            hud = (GameCanvas) engine;
            hud.hud.addSprites(-1, null, spr, amts); 
            flags |= 33554432; 
         }
      }
   }
	   /**
	    * A kind of -1 frees the record for spawning and all scans; the state is zeroed with it.
	    */
	   private void clearItem(int index){
		   slots[(index)] = -1; 
		  
        slots[(index + 13)] = 0; 
	   }
	   
	   /**
	    * Gets an angle from game.setKeyState for the offset from target to item, with y flipped.
	    * Velocity is then throwPower >> 8 split by the sine and cosine results, each shifted right
	    * 8.
	    */
	   private void aimItem(int index) {
		   int angle = game.setKeyState(((slots[(index + 2)] >> 8) - slots[(index + 4)]),-((slots[(index + 3)] >> 8) - (slots[(index + 5)])));
         int mag = throwPower >> 8; 
         slots[(index + 8)] = -mag * game.sine(angle) >> 8;
         slots[(index + 9)] = mag * game.cosine(angle) >> 8;
	   }
	   
	   /**
	    * Moves by the current velocity first, then adds this frame's acceleration, capping
	    * downward speed at maxVelY. With vy = 25600 and dt 40, y grows by 1024 (4 pixels).
	    */
	   private void applyGravity(int index,int dt){
		   slots[(index + 3)] = slots[(index + 3)] + slots[(index + 9)] * dt / 1000;
	         int vy = index + 9;
	         slots[(vy)] = slots[(vy)] + slots[(index + 11)] * dt / 1000; 
	         if (slots[(vy)] > maxVelY) {
	        	 
	            slots[(vy)] = maxVelY;
	       }
	   }
	   
	   /**
	    * Builds the level from scratch. It makes sprites and name bindings, clears every record,
	    * actor and hint, and sets mode 65 tuning. It then places actors, trucks, hints and plants
	    * from the layout bytes. state is held at 3 during setup and set to 0 only at the end, so
	    * tick starts the intro or play afterwards.
	    */
	   public final void startLevel() {
		      int levelMode = mode;
		      if (levelMode == 65) {
		            setTexts("", "", null);
		            backColor = 7841844;
		      }

		      initSprites(); 
		      setFocus(0); 
		      // Entries stay null unless a layout code creates them; paint draws only actors whose
		      // flags layout also set.
		      grannySprites = new Sprite[3]; 
		      truckSprites = new Sprite[3];
		      for (int i = 0; i < 3; ++i) {  
		         grannySprites[i] = null; 
		         truckSprites[i] = null;
		      }
		      if (levelMode == 65) {
		            spriteTemplate = new Sprite(game.instance, false); 
		            spriteTemplate.loadFrames("", "", ""); 
		            spriteTemplate.setLayer(34); 
		            
		            // Sixteen sprites, one for each 16-int record of the 256-int slots array,
		            // indexed by record offset / 16.
		            itemSprites = new Sprite[16]; 
		            for (int i = 0; i < 16; ++i) {       
		               itemSprites[i] = new Sprite(spriteTemplate); 
		            }
		            
		            
		            String[] files = new String[]{"", "", ""};
		            sheetSprites = new Sprite[files.length]; 
		            for (int k = 0; k < files.length; ++k) { 
		               sheetSprites[k] = new Sprite(game.instance, false); 
		               sheetSprites[k].loadSheet("/cc.png", "", "", files[k]);
		               sheetSprites[k].setLayer(34); 
		            }
		    
		            drawSpritesFirst = true; 
		            
		            // Binds the mode 65 animation tables and the kind table that moveItems and
		            // spawnItem read.
		            itemAnimNames = containerNames; 
		            personNames = binNames; 
		            kindTable = frameTable; 
		      }

		      int i = 0;
		      slots = new int[256]; 
		    
		      hintState = new int[30]; 		            
		      for (int ix = 0; ix < 10; ++ix) {
		          hintState[ix * 3] = 0; 
		      }
		      int levelText = 0; 
		  
		     
         day = 1; 
		      state = 3; 
		      score = 0; 
		      levelDone = false; 
		   
		      ((GameCanvas) engine).hud.reset();	
		      ((GameCanvas) engine).hud.refresh();
		      // Mode 65 tuning. Speeds scale with the tile size scale, so with scale 16 the
		      // starting horizontal speed is 304 * 16 = 4864 in 8.8 units, about 19 pixels per
		      // second, and the cap is 1280 * 16.
		      if (mode == 65) {
		            maxHealth = 100; 
		            lowHealth = 50; midHealth = 80; highHealth = 120; 
		            spawnSchedule = new int[]{0, 1, 1, 2, 2, 6};	            
		            actionMask = 63; 
		            spawnInterval = 4650; 
		            intervalStep = -535;
		            intervalMin = 1200; 
		            maxVelX = 1280 * scale; 
		            maxVelY = 14336 * scale;
		            velocityX = 304 * scale; 
		            velocityY = 64 * 64 * scale; 
		            accelX = 26 * scale;
		            accelY = 64 * scale;
		            bounceX = 544 * scale; 
		            bounceY = 6144 * scale; 
		            throwPower = 8704 * scale; 
		            energy = 70; 
		            energyRegen = -2; 
		            energyMin = 50;
		            tickLimit = 20000; 
		            levelText = 52;
		            selectStage(2);
		      }
		      engine.setListener(this, 7); 
		      engine.setBarColors(maxHealth, 16380928, 16331776);
		      long startTime = game.getElapsedTime();
		      countSpawns();
		      delivered = 0;
		      health = maxHealth; 
		      day = 1;
		      frameTimer = 0; 
		      // All 45 actor ints are zeroed, so only actors named by layout entries get positions
		      // and visibility.
		      while (i < actorState.length) {
		          actorState[(i)] = 0; 
		          ++i; 
		      }
		      for (i = 0; i < slots.length; i += 16) { 
		          slots[i] = -1; 
		          slots[(i + 13)] = 0; 
		      }
		      // Starting lastTick at the level start makes the first spawn wait a full
		      // spawnInterval.
		      lastTick = startTime;
		      for (i = 0; i < 3; ++i) { 
		      	actorState[(i * 15 + 14)] = 0;
		          actorState[(i * 15 + 7)] = 0; 
		      } 
		      // 12 bytes per layout entry: tile x, tile y, type, actor slot and id
		      for (int j = 0; j < layoutCount; ++j) {
		          int base = j * 12;
		          // Bytes are masked with 0xff so values above 127 read as unsigned.
		          int code = ((layoutData[(base + 7)]) & 0xff); 
		          int tileX = ((layoutData[(base)]) & 0xff);
		          int tileY = ((layoutData[(base + 2)]) & 0xff);
		          int slot = ((layoutData[(base + 8)]) & 0xff);
		          int id = ((layoutData[(base + 9)]) & 0xff);
		          // Tile x is multiplied by scale and tile y by rowHeight, each offset by the map
		          // origin.
		          int sx = tileX * scale + originX; 
		          int sy = tileY * rowHeight + originY;
		          // Code 0 sets an actor's spawn point, and codes 1, 14, 15 and 16 place a truck.
		          // Codes 2, 7, 10 and 11 place a person, plant or bin sprite, and code 3 shows a
		          // hint glyph. slot selects the actor or hint.
		          switch (code) {
		              case 0: {
		                  actorState[(slot * 15)] = sx;
		                  actorState[(slot * 15 + 1)] = sy; 
		                  break;
		              }
		              case 10: {
		              	grannySprites[0] = new Sprite((Sprite) null);
		                    actorState[8] = 0; 
		                    actorState[14] = 1;
		                  actorState[(10)] = sx; 
		                  actorState[(11)] = sy; 
		                  break;
		              }
		              case 14: {
		                  truckSprites[slot] = new Sprite(spriteTemplate); 
		                  truckSprites[slot].setAnim(""); 
		                  int base2 = slot * 15;
		                  actorState[(base2 + 2)] = id; 
		                  actorState[(base2 + 7)] = 1;
		                  actorState[(base2 + 3)] = sx; 
		                  actorState[(base2 + 4)] = sy;
		                  break;
		              }
		              case 2: { 
		              	 if (mode == 65) {
		                       sy -= 5; 
		                       sx += 2;
		                       // In mode 65 the id also chooses the sheet, so it must be 0 to 2
		                       // for the three sheets loaded above.
		                       grannySprites[slot] = new Sprite(sheetSprites[id]); 
		                   } 
		                   else {
		                  	 grannySprites[slot] = new Sprite(sheetSprites[0]); 
		                   }
		                   grannySprites[slot].setAnim(personNames[id * 3]); 
		                  int base0 = slot * 15;
		                  actorState[(base0 + 8)] = id;
		                  actorState[(base0 + 14)] = 1; 
		                  actorState[(base0 + 10)] = sx;
		                  actorState[(base0 + 11)] = sy; 
		                  break;
		              }
		              case 16:     
		              case 1: { 
		                  truckSprites[slot] = new Sprite(spriteTemplate); 
		                  truckSprites[slot].setAnim("truck"); 
		                  int base2 = slot * 15;
		                  actorState[(base2 + 2)] = id; 
		                  actorState[(base2 + 7)] = 1;
		                  actorState[(base2 + 3)] = sx; 
		                  actorState[(base2 + 4)] = sy;
		                  break;
		              }
		              case 3: {
		              	
		              	 if (mode == 65) {
		                       sy -= 7;
		                       sx += 7; 
		                   }
		                  // slot must be 0 to 9, the ten hint triples paint reads.
		                  hintState[(slot * 3)] = 1; 
		                  hintState[(slot * 3 + 1)] = sx; 
		                  hintState[(slot * 3 + 2)] = sy; 
		                  break;
		              }
		              case 7: {
		              	grannySprites[slot] = new Sprite(sheetSprites[0]);
		                  grannySprites[slot].setAnim(plantNames[id]); 
		                  int base2 = slot * 15;
		                actorState[(base2 + 9)] = id;
		                 actorState[(base2 + 8)] = 0; 
		                actorState[(base2 + 14)] = 1; 
		                 actorState[(base2 + 10)] = sx;
		                actorState[(base2 + 11)] = sy; 
		                  break;
		              }

		              case 11: {
		                  grannySprites[1] = new Sprite(sheetSprites[0]); 
		                  grannySprites[1].setAnim("binidle");
		                    actorState[23] = 1; 
		                  actorState[29] = 1; 
		                  actorState[25] = sx;
		                  actorState[26] = sy;
		                  break;
		              }
		              case 15: { 
		                  truckSprites[slot] = new Sprite(sheetSprites[0]);
		                    truckSprites[slot].setAnim("plane"); 
		                  int base2 = slot * 15;
		                  actorState[(base2 + 2)] = id;
		                    actorState[(base2 + 7)] = 1;
		                  actorState[(base2 + 3)] = sx;
		                    actorState[(base2 + 4)] = sy;
		                  break;
		              }
		          }
		      }
		             
		    
		      ((GameCanvas) engine).hud.showText(levelText, (char[][]) null); 

		      state = 0; 
		    }
	  	
	   
	   
	 
	   static {
	   int[][] old00 = {readTable(0, ""), readTable(0, ""), readTable(0, ""), readTable(9, ""), readTable(9, ""), readTable(9, ""), readTable(0, ""), readTable(9, ""), readTable(0, "")};
	   int[][] old01 = {readTable(0, ""), readTable(0, ""), readTable(0, ""), readTable(0, ""), readTable(0, ""), readTable(0, ""), readTable(0, ""), readTable(3, ""), readTable(3, ""), readTable(3, "")};
	   int[][] old10 = {readTable(0, ""), readTable(9, ""), readTable(15, ""), readTable(0, ""), readTable(0, ""), readTable(0, ""), readTable(0, ""), readTable(3, ""), readTable(3, "")};

	   // One row per item kind 0 to 8. moveItems reads element 0 as the catch category and element
	   // 1 as the person id a kind must be delivered to.
	   frameTable = new int[][]{
			   readTable(6, ""), 
			   readTable(9, ""), 
			   readTable(12, ""), 
			   readTable(9, ""), 
			   readTable(9, ""),
			   readTable(9, ""), 
			   readTable(9, ""), 
			   readTable(3, ""), 
			   readTable(3, "")};
	   }

	   // the char at index i holds the length, the chars after it the values
	   public static int[] readTable(int i, String s) {
		   // Example: a string whose char at i has code 2, followed by chars with codes 10 and 20,
		   // yields {10, 20}.
		   int offset = i + 1;
		   char len = s.charAt(i);
		   int[] result = new int[len];

		   for (int k = 0; k < len; k++) result[k] = s.charAt(offset++);

		    return result;
		   }
			    

	       
	   
	   /**
	    * Milliseconds accumulated since the last day step; reset to zero after each step.
	    */
	   private int frameTimer; 
	   /**
	    * Number of schedule pairs eligible today; the bound for the random pick in tick.
	    */
	   private int spawnCount; 
	   /**
	    * Time of the last spawn attempt, compared with now against spawnInterval.
	    */
	   private long lastTick;
	   /**
	    * Milliseconds between spawn attempts; shrinks each day by intervalStep down to
	    * intervalMin.
	    */
	   private int spawnInterval; 
	   private int intervalStep; 
	   private int intervalMin; 
	   /**
	    * Default horizontal velocity copied into new and resting items; grows each day by accelX
	    * up to maxVelX in magnitude.
	    */
	   private int velocityX; 
	   private int accelX;
	   private int velocityY; 
	   private int accelY; 
	   private int maxVelX; 
	   private int maxVelY; 
	   private int throwPower;
	   /**
	    * Bound passed to randomInt when choosing between a scheduled and a special kind; shifts
	    * daily by energyRegen, not below energyMin.
	    */
	   private int energy; 
	   private int energyRegen; 
	   private int energyMin;
	   private boolean slowed;
	   /**
	    * Deadline in now units for the slow effect of kind 8, set to 10000 ahead when collected.
	    */
	   private long slowUntil;
	   /**
	    * Copied into offset 10, the horizontal acceleration slot of each new or resting item.
	    */
	   private int bounceX; 
	   /**
	    * Copied into offset 11, the vertical acceleration that applyGravity and state 13 add to
	    * velocity.
	    */
	   private int bounceY;
	  
	   private Sprite[] itemSprites; 
	   private String[] itemAnimNames; 
	   private String[] personNames; 
	   private String[] containerNames; 
	   private String[] binNames; 
	   private String[] plantNames; 
	   private Sprite[] sheetSprites; 
	   
	   
	   /**
	    * Row per item kind: element 0 is its category, element 1 the person id that accepts it.
	    */
	   private int[][] kindTable; 
	   private static int[][] frameTable; 
	   /**
	    * Step of the mode 65 scripted sequence in tick state 0, from 0 to 5.
	    */
	   private int introPhase; 
}
