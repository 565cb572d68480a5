/*
 * Maps each command byte sent to the printer to a Rule: which reply to wait for, the timeout, the
 * retry count and whether the command can affect printing. The table is built once in the static
 * block through put. forCmd falls back to a non-blocking default for unknown bytes.
 * hasCompletionEvidence scans received frames in order. It treats a job as finished only when 0xF4
 * arrives after a progress frame that reports its page done.
 */
package com.ixlebex.probe;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** 协议命令策略。 */
public final class CommandPolicy {
    public static final long JOB_DEADLINE_MS=120_000;
    public static final long DEFAULT_ACK_TIMEOUT_MS=3_000;
    /**
     * Keyed by txCmd, so a later put with the same byte replaces the earlier rule.
     */
    private static final Map<Integer,Rule> RULES=new HashMap<>();
    /**
     * Holds the expectedRxCmd of each rule flagged isCompletionEvidence.
     */
    private static final Set<Integer> COMPLETION_EVIDENCE=new HashSet<>();

    public enum Expect { EXACT, ANY, NONE }

    public static final class Rule {
        public final int txCmd;
        public final Expect expect;
        public final int expectedRxCmd;
        public final long timeoutMs;
        public final int maxRetry;
        public final boolean affectsPrinting;
        public final boolean isCompletionEvidence;
        public final String note;
        Rule(int txCmd,Expect expect,int expectedRxCmd,long timeoutMs,int maxRetry,
             boolean affectsPrinting,boolean isCompletionEvidence,String note){
            this.txCmd=txCmd;this.expect=expect;this.expectedRxCmd=expectedRxCmd;
            this.timeoutMs=timeoutMs;this.maxRetry=maxRetry;
            this.affectsPrinting=affectsPrinting;this.isCompletionEvidence=isCompletionEvidence;
            this.note=note;
        }
        /**
         * EXACT compares the reply's cmd byte and ANY accepts any frame. NONE matches no frame, so
         * a rule with no fixed reply is never satisfied by a received frame.
         */
        public boolean matches(Protocol.Frame f){
            switch(expect){
                case EXACT:return f.cmd==expectedRxCmd;
                case ANY:return true;
                default:return false;
            }
        }
        @Override public String toString(){
            // Bytes print as two hex digits. An expectedRxCmd of 0 shows as 0x00, which also
            // appears for NONE rules.
            return String.format("Rule(tx=0x%02X expect=%s rx=0x%02X timeout=%dms retry=%d print=%s)",
                    txCmd,expect,expectedRxCmd,timeoutMs,maxRetry,affectsPrinting);
        }
    }

    static{
        // ===== 无固定应答。失败不阻塞，不能凭此证明打印完成 =====
        put(new Rule(0x1A,Expect.NONE,0,800,1,false,false,"实测未见固定应答；不阻塞"));
        put(new Rule(0x1C,Expect.NONE,0,800,1,false,false,"实测未见固定应答；不阻塞"));
        put(new Rule(0x23,Expect.NONE,0,800,1,false,false,"实测未见独立应答；不阻塞"));

        // ===== 精确命令/应答字节 =====
        put(new Rule(0x21,Expect.EXACT,0x31,3000,2,true ,false,"实测 TX 0x21 → RX 0x31"));
        // This rule and those after it allow 0 retries; 0x21 above allows 2.
        put(new Rule(0x01,Expect.EXACT,0x02,3000,0,true ,false,"实测 TX 0x01 → RX 0x02。这是打印风险的起点"));
        put(new Rule(0x13,Expect.EXACT,0x14,3000,0,true ,false,"实测 TX 0x13 → RX 0x14"));
        put(new Rule(0xE3,Expect.EXACT,0xE4,6000,0,true ,false,"实测 TX 0xE3 → RX 0xE4"));
        // 结束作业应答单独出现不能证明打印完成。
        put(new Rule(0xF3,Expect.EXACT,0xF4,12000,0,true ,false,"结束作业应答；单独出现不能证明打印完成"));
        // Unlike the others, the expected reply byte here is 0x00 itself.
        put(new Rule(0x19,Expect.EXACT,0x00,6000,0,true ,false,"复位应答；不能证明打印完成"));

        // ===== 进度参考：必须等待当前页面的完成标志，不能凭F4成功 =====
        put(new Rule(0xA3,Expect.NONE,0,500,0,false,false,"进度轮询；必须等待当前页面的完成标志，不能凭F4成功"));

        // ===== 无逐帧应答 =====
        put(new Rule(0x84,Expect.NONE,0,0,0,true,false,"无逐帧应答"));
        // A timeout of 0 and NONE mean nothing is awaited after these data frames.
        put(new Rule(0x83,Expect.NONE,0,0,0,true,false,"无逐帧应答"));
        put(new Rule(0x85,Expect.NONE,0,0,0,true,false,"无逐帧应答"));
    }

    /**
     * The completion set gets the reply byte, not the sent byte.
     */
    private static void put(Rule r){RULES.put(r.txCmd,r);if(r.isCompletionEvidence)COMPLETION_EVIDENCE.add(r.expectedRxCmd);}
    private CommandPolicy(){}

    /** 未知命令返回不阻塞的默认规则。 */
    public static Rule forCmd(int txCmd){
        Rule r=RULES.get(txCmd);
        if(r!=null)return r;
        // A new object is built on each call: NONE, 800 ms, no retries, not print-affecting.
        // Example: forCmd(0x55) returns such a rule with txCmd 0x55.
        return new Rule(txCmd,Expect.NONE,0,800,0,false,false,"未知命令，不阻塞");
    }

    /**
     * The view cannot be modified, but it reflects the live table.
     */
    public static Map<Integer,Rule> all(){return Collections.unmodifiableMap(RULES);}  
    public static boolean isCompletionEvidence(int rxCmd){return COMPLETION_EVIDENCE.contains(rxCmd);}  

    /** 只有在页面完成进度帧之后出现 0xF4 才算完成证据。 */
    public static boolean hasCompletionEvidence(Iterable<Protocol.Frame> frames){
        boolean pageDone=false;
        for(Protocol.Frame f:frames){
            // Only 0xB3 frames with exactly 10 payload bytes are parsed, and a null parse is
            // skipped. pageDone is never reset. Example: F4, B3(done), F4 ignores the first F4 and
            // returns true at the third frame.
            if(f.cmd==0xB3&&f.payload.length==10){
                Protocol.Progress p=Protocol.parseProgress(f.payload);
                if(p!=null&&p.done)pageDone=true;
            }
            if(f.cmd==0xF4&&pageDone)return true;
        }
        return false;
    }  

    public static boolean hasErrorSignal(Iterable<Protocol.Frame> frames){
	// 尚无单帧故障判定，始终返回 false。
	return false;
    }
}
