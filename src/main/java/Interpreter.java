/**
 * Runs a small bytecode program for one actor, with each instruction stored across parallel arrays
 * taken from the actor's map and grouped into blocks by lineStarts. attach must be called before
 * enterBlock, call or run. run then steps pc through the current block until the block ends or an
 * instruction with a negative opcode has executed. Operands are read from and written to numbered
 * tables: the static registers and results arrays shared by every instance, this instance's state,
 * and the actor's stats. Calls push the block, pc and repeat counter onto a small stack, and
 * returns pop them back.
 */
public final class Interpreter {

    /**
     * Table 0, shared by all instances; opcode 36 uses slots 0 and 1 as spawn offsets.
     */
    public static int[] registers;
    /**
     * Table 1; opcodes 8 through 25 each write their own slot, from slot 0 up to slot 17, and
     * opcode 29 reads slot 18.
     */
    private static int[] results;
    /**
     * Block i runs from lineStarts[i] up to but not including lineStarts[i + 1], so the array
     * needs one entry after the last block.
     */
    private short[] lineStarts;
    private byte[] operandA;
    private byte[] operandB;
    private byte[] opcodes;
    private byte[] modes;
    /**
     * Slot 4 is filled only through setTable.
     */
    private int[][] tables;
    /**
     * Frames start at slot 1, so 0 means an empty stack and at most 15 frames fit in stack.
     */
    private int stackTop = 0;
    private int[] stack;
    /**
     * Slot 0 is the current block, slot 1 the repeat counter and slot 2 the block chosen for
     * opcode 4, or -1; it is table 2, so scripts can read and write these.
     */
    public int[] state = new int[3];
    private int pc;
    /**
     * True when run stopped because the block ran out rather than on a negative opcode.
     */
    public boolean atEnd;
    private Actor context;
    private boolean running;

    /**
     * Must run before any constructor, because each constructor captures the current static arrays
     * by reference.
     */
    public static void initTables() {
        registers = new int[16];
        results = new int[19];
        registers[10] = 176;
    }

    public Interpreter() {
        tables = new int[5][];
        tables[0] = registers;
        tables[1] = results;
        tables[2] = state;
        stackTop = 0;
        stack = new int[16];
    }

    /**
     * The actor's arrays are aliased, not copied, so later changes to them are seen by the running
     * code.
     */
    public final void attach(Actor context) {
        this.context = context;
        setTable(3, this.context.stats);
        lineStarts = this.context.map.pointStarts;
        operandA = this.context.map.pointY;
        operandB = this.context.map.pointX;
        opcodes = this.context.map.pointFlags;
        modes = this.context.map.pointData;
    }

    public final void setTable(int index, int[] table) {
        tables[index] = table;
    }

    /**
     * Also empties the call stack, so pending returns are dropped.
     */
    public final void enterBlock(int index) {
        state[0] = index;
        pc = lineStarts[index];
        state[1] = 0;
        state[2] = -1;
        stackTop = 0;
    }

    public final void call(int index) {
        int newTop = stackTop + 1;
        // packs block index, pc and repeat counter into one stack entry
        stack[newTop] = state[0] | pc << 16 | state[1] << 8;
        enterBlock(index);
        // Restored after enterBlock because enterBlock sets stackTop to 0.
        stackTop = newTop;
    }

    /**
     * The next opcode 4 enters this block instead of its operand's block; enterBlock resets it to
     * -1.
     */
    public final void setReturnPc(int index) {
        state[2] = index;
    }

    public final void run() {
        running = true;
        while (running) {
            // Checked before every step, so a pc moved past the block by opcode 1 ends the run.
            atEnd = pc >= lineStarts[state[0] + 1];
            if (atEnd) return;
            execute(pc);
            // Because of this increment, every jump sets pc to one less than its target.
            pc++;
        }
    }

    // A negative opcode stops the run loop after this instruction; mode 15 means the operand is a literal.
    private void execute(int index) {
        byte rawOpcode = opcodes[index];
        running = rawOpcode >= 0;
        final int opcode = Math.abs(rawOpcode);
        int modeA = modes[index] & 0xf;
        int modeB = (modes[index] & 0xf0) >> 4;
        byte localA = operandA[index];
        byte localB = operandB[index];
        int valueA = localA;
        int valueB = localB;
        // A non-literal operand byte is a slot index into the table its mode selects.
        if (modeA != 15) valueA = tables[modeA][localA];
        if (modeB != 15) valueB = tables[modeB][localB];
        switch (opcode) {
            case 1:
                pc = lineStarts[state[0] + 1] - 1;
                return;
            // Like call, but keeps the existing stack; the saved pc is this instruction, so a
            // return with B of 0 resumes at the next one.
            case 2:
                stackTop++;
                stack[stackTop] = state[0] | pc << 16 | state[1] << 8;
                state[0] = valueA;
                pc = lineStarts[valueA];
                state[1] = 0;
                state[2] = -1;
                pc--;
                return;
            // A counts extra frames to discard; for example, with stackTop 3 and A 1, frame 2 is
            // restored and stackTop ends at 1. Without enough frames nothing happens.
            case 3:
                if (valueA < 0) valueA = 0;
                if (stackTop - valueA > 0) {
                    stackTop -= valueA;
                    state[0] = stack[stackTop] & 0xff;
                    pc = stack[stackTop] >> 16 & 0xffff;
                    pc += valueB;
                    state[1] = stack[stackTop] >> 8 & 0xff;
                    stackTop--;
                    return;
                }
                break;
            // Clears the stack like enterBlock does; the pc-- lets the block's first instruction
            // run.
            case 4:
                if (state[2] < 0) {
                    enterBlock(valueA);
                } else {
                    enterBlock(state[2]);
                }
                pc--;
                return;
            // Counter becomes the 16-bit value minus one; for A 3 and B 0 it is 2, so opcode 7
            // jumps back twice and the body runs three times.
            case 5:
                state[1] = 0xff & valueA | (0xff & valueB) << 8;
                state[1]--;
                return;
            case 6:
                state[1] = 0;
                return;
            case 7:
                if (state[1] > 0) {
                    // The target is an offset from the block start, built as 16 bits from both
                    // operands.
                    pc = lineStarts[state[0]] + (0xff & valueA | (0xff & valueB) << 8) - 1;
                    state[1]--;
                    return;
                }
                break;
            case 8:
                results[0] = valueA + valueB;
                return;
            case 9:
                results[1] = valueA - valueB;
                return;
            case 10:
                results[2] = valueA * valueB;
                return;
            // A zero B throws ArithmeticException here and in opcode 12.
            case 11:
                results[3] = valueA / valueB;
                return;
            case 12:
                results[4] = valueA % valueB;
                return;
            case 13:
                results[5] = valueA == valueB ? 1 : 0;
                return;
            case 14:
                results[6] = valueA < valueB ? 1 : 0;
                return;
            case 15:
                results[7] = valueA > valueB ? 1 : 0;
                return;
            case 16:
                results[8] = valueA <= valueB ? 1 : 0;
                return;
            case 17:
                results[9] = valueA >= valueB ? 1 : 0;
                return;
            case 18:
                results[10] = valueA & valueB;
                return;
            case 19:
                results[11] = valueA | valueB;
                return;
            case 20:
                results[12] = valueA ^ valueB;
                return;
            case 21:
                results[13] = valueA & ~valueB;
                return;
            case 22:
                results[14] = ~(0xff & valueA | (0xff & valueB) << 8);
                return;
            // Java uses only the low five bits of the shift count.
            case 23:
                results[15] = valueA << valueB;
                return;
            case 24:
                results[16] = valueA >> valueB;
                return;
            case 25:
                results[17] = GameScene.rand(valueA, 0xff & valueB);
                return;
            // Opcodes 26, 27, 29 and 30 jump to an offset from the current block's start.
            case 26:
                if (valueA <= 0) {
                    pc = lineStarts[state[0]] + valueB - 1;
                    return;
                }
                break;
            case 27:
                if (valueA > 0) {
                    pc = lineStarts[state[0]] + valueB - 1;
                    return;
                }
                break;
            case 28:
                // Mode A and localA name the destination slot rather than being read, so A must
                // not be a literal.
                tables[modeA][localA] = valueB;
                return;
            case 29:
                if (results[18] <= valueA) {
                    pc = lineStarts[state[0]] + valueB - 1;
                    return;
                }
                break;
            case 30:
                pc = lineStarts[state[0]] + valueA - 1;
                return;
            case 31:
                // stats[8] scales the A step, the same factor opcode 36 applies to registers[0].
                tables[3][0] += valueA * tables[3][8];
                tables[3][1] += valueB;
                return;
            // Steps stats[3] toward B and wraps back to A; for A 2 and B 5, a value of 5 becomes
            // 6, then wraps to 2. Out-of-range values are set to A.
            case 32:
                if (valueB > valueA) {
                    tables[3][3]++;
                    if (tables[3][3] > valueB) tables[3][3] = valueA;
                    if (tables[3][3] < valueA) {
                        tables[3][3] = valueA;
                        return;
                    }
                } else {
                    tables[3][3]--;
                    if (tables[3][3] < valueB) tables[3][3] = valueA;
                    if (tables[3][3] > valueA) {
                        tables[3][3] = valueA;
                        return;
                    }
                }
                break;
            // Appends A as a nibble and keeps the newest seven; for example, 0x12 with A 3 becomes
            // 0x123. A zero or negative A clears it.
            case 33:
                tables[3][12] = -1;
                if (valueA <= 0) {
                    tables[3][11] = 0;
                    return;
                }
                tables[3][11] &= 0xffffffL;
                tables[3][11] <<= 4;
                tables[3][11] |= valueA;
                return;
            case 34:
                // A negative A stores a fixed constant instead of A plus 48.
                if (valueA >= 0) {
                    tables[3][12] = valueA + 48;
                    return;
                }
                tables[3][12] = 268435455;
                return;
            case 35:
                tables[3][7] = valueA;
                tables[3][6] = valueB;
                return;
            case 36:
                // Position is the actor's stats[0] and stats[1] shifted by registers 0 and 1, with
                // the x offset scaled by stats[8].
                context.battle.spawnActor(context.map, valueA, context.stats[0] + registers[0] * context.stats[8], context.stats[1] + registers[1], context.stats[8], false, context.stats[16]);
                return;
            case 37:
                // A negative A deactivates the attached actor itself; otherwise A indexes the
                // battle's players.
                if (valueA < 0) {
                    context.active = false;
                    return;
                }
                context.battle.players[valueA].active = false;
        }
    }
}
