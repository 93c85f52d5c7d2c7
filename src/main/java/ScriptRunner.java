/**
 * Interprets spawn scripts from the act resource, one script per runner instance. startScript
 * finds the script's start in a table of 2-byte little-endian offsets after a 2-byte count.
 * runScript, called once per tick, then executes one-byte opcodes with inline operands until a
 * wait or an end. Position, behaviour and animation registers set by opcodes shape each actor
 * spawned through GameState.spawnActor.
 */
public class ScriptRunner {

	public ScriptRunner() {
		running = false;
	}

	public static ScriptRunner activeScript;
	public boolean running;

	public static byte actBuffer[] = null;
	public static int scriptCount = 0;
	public int posX;
	public int posY;
	public int paramA;
	public int paramB;
	public byte flags;
	public byte behavior;
	public int actorIndex;
	public byte animFrame;
	public int pc;
	public int loopStart;
	public int waitTicks;
	public int loopCounter;
	public int loopDelay;
	public int loopCountInit;
	public int spawnsUntilSpecial;
	public byte specialBehavior;
	public int effectBits;

	public static final void loadScripts() {
		actBuffer = GameState.loadBytes("act");
		scriptCount = actBuffer[0] & 0xff | actBuffer[1] << 8;
	}

	public void stopScript() {
		running = false;
	}

	// Executes opcodes until the script waits or ends; returns false when it ends.
	public boolean runScript() {
		// While waiting it only counts down: a wait of 2 set on one call skips the next two and
		// resumes on the third.
		if (waitTicks == 0) {
			do {
				byte cmd = actBuffer[pc];
				pc++;
				switch (cmd) {
				// Any unknown opcode ends the script just like 12.
				default:
					return false;

				// Opcodes 17 and 18 spawn an actor. When spawnsUntilSpecial reaches zero, that spawn
				// takes specialBehavior as its behavior. behavior resets after each spawn.
				case 17:
					activeScript = this;
					// Type 0 spawns nothing but still clears behavior. spawnsUntilSpecial counts
					// only successful spawns and acts only on reaching exactly 0, so a start value
					// of 0 never acts.
					if (actorIndex != 0) {
						int type = actorIndex + 8;
						Actor a = GameState.spawnActor(GameState.enemies, type, posX, posY);
						if (a != null) {
							a.behavior = behavior;
							GameState.totalEnemies++;
							spawnsUntilSpecial--;
							if (spawnsUntilSpecial == 0)
								a.behavior = specialBehavior;
							a.animFrame = animFrame;
							a.effects |= effectBits;
						}
					}
					behavior = 0;
					break;

				case 18:
					activeScript = this;
					// Unlike 17, the type follows the world and totalEnemies is not counted.
					int type = 9 + GameState.worldNumber;
					Actor a = GameState.spawnActor(GameState.enemies, type, posX, posY);
					if (a != null) {
						a.behavior = behavior;
						spawnsUntilSpecial--;
						if (spawnsUntilSpecial == 0)
							a.behavior = specialBehavior;
						a.animFrame = animFrame;
						a.effects |= effectBits;
					}
					behavior = 0;
					break;

				case 3:
					// Position operands are signed bytes scaled by 65536, e.g. -3 moves by
					// -196608.
					posX += actBuffer[pc] << 16;
					pc++;
					break;

				case 13:
					behavior = actBuffer[pc];
					pc++;
					break;

				case 1:
					posX = actBuffer[pc] << 16;
					pc++;
					break;

				case 4:
					posY += actBuffer[pc] << 16;
					pc++;
					break;

				case 2:
					posY = actBuffer[pc] << 16;
					pc++;
					break;

				case 0:
					pc++;
					break;

				case 12:
					return false;

				case 9:
					loopStart = pc;
					break;

				// Opcode 20 repeats from loopStart loopCountInit times in total, waiting loopDelay
				// ticks between passes.
				case 20:
					waitTicks = loopDelay;
					if (loopCounter == -1)
						loopCounter = loopCountInit - 1;
					else
						loopCounter--;
					if (loopCounter > 0) {
						pc = loopStart;
						if (waitTicks != 0)
							return true;
					}
					break;

				case 11:
					waitTicks = actBuffer[pc];
					pc++;
					return true;

				case 10:
					// Operands are the wait, then a repeat count n read on the first pass; the
					// block from loopStart runs n+1 times in total before pc steps past the count.
					waitTicks = actBuffer[pc];
					pc++;
					if (loopCounter == -1)
						loopCounter = actBuffer[pc];
					else
						loopCounter--;
					if (loopCounter != 0) {
						pc = loopStart;
						if (waitTicks != 0)
							return true;
					} else {
						pc++;
					}
					break;

				case 19:
					animFrame = actBuffer[pc];
					pc++;
					break;

				case 14:
					// Signed 24-bit big-endian value: bytes 1, 2, 3 give 66051.
					paramA = actBuffer[pc] << 16 | (actBuffer[pc + 1] & 0xff) << 8 | actBuffer[pc + 2] & 0xff;
					pc += 3;
					break;

				case 15:
					paramB = actBuffer[pc] << 16 | (actBuffer[pc + 1] & 0xff) << 8 | actBuffer[pc + 2] & 0xff;
					pc += 3;
					break;

				case 16:
					flags = actBuffer[pc];
					pc++;
					break;
				}
			} while (true);
		} else {
			waitTicks--;
		}
		return true;
	}

	public void startScript(int x, int y, int script, int actorType, int loopCount, int loopDelay,
			int specialSpawn, int specialBehavior) {
		running = true;
		posX = x;
		posY = y;
		actorIndex = actorType;
		effectBits = 0;
		loopCounter = -1;
		// A script number above scriptCount leaves the runner stopped, with the remaining fields
		// not reset.
		if (script > scriptCount) {
			running = false;
			return;
		}
		// Script 3's table entry is bytes 8 and 9, low byte first.
		int offset = 2 + (script << 1);
		pc = actBuffer[offset] & 0xff | (actBuffer[offset + 1] & 0xff) << 8;
		waitTicks = 0;
		behavior = 0;
		paramA = 0;
		paramB = 0;
		flags = 4;
		animFrame = 0;
		this.loopDelay = loopDelay;
		loopCountInit = loopCount;
		spawnsUntilSpecial = specialSpawn;
		this.specialBehavior = (byte) specialBehavior;
	}
}
