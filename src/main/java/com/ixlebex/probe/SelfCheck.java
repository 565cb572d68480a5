/*
 * Runs an offline self-check on the device and collects pass/fail counts plus a readable log.
 * `run()` executes three groups in a fixed order: the versioned profile, the command policy
 * tables, and a scripted job-queue scenario against a separate database file. Each assertion goes
 * through `check` or `checkOk`, which both update the one shared `Result` and the one shared log.
 * Results are read through the returned `Result` and through `logText()`.
 */
package com.ixlebex.probe;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * 离线自检——在手机上直接复核可离线校验的事项。
 *
 * <p>本类不依赖任何真机连接。
 */
public final class SelfCheck {

    /**
     * Tally shared by both assertion helpers. `failures` collects only the failing labels, each
     * followed by "; ", for a short report; expected and actual values go to the log instead.
     * `ok()` is also true when no check has run.
     */
    public static final class Result {
        public int pass = 0, fail = 0;
        public final StringBuilder failures = new StringBuilder();
        public boolean ok() { return fail == 0; }
        public String summary() {
            return "通过 " + pass + "   失败 " + fail;
        }
    }

    /**
     * A single instance, updated by every test step and handed back by `run()`.
     */
    private final Result r = new Result();
    private final Context ctx;
    private final StringBuilder log = new StringBuilder();

    public SelfCheck(Context ctx) {
        // Keeps the application context rather than the caller's context, so the profile loader
        // and the job store are bound to the application.
        this.ctx = ctx.getApplicationContext();
    }

    /** 运行全部离线自检并返回结果。 */
    public Result run() {
        // Clears the log first, so `logText()` shows only the latest run.
        log.setLength(0);
        testProfile();
        testCommandPolicy();
        testJobStore();
        return r;
    }

    public String logText() { return log.toString(); }

    /**
     * Null-safe equality that calls `equals` on the boxed values. The literal type of `expected`
     * must match the boxed type of `actual`: an `Integer` compared with `3000L` is unequal,
     * because `Integer.equals(Long)` is false.
     */
    private void check(String label, Object actual, Object expected) {
        boolean ok = (actual == null && expected == null)
                || (actual != null && actual.equals(expected));
        if (ok) {
            r.pass++;
            log.append("  [OK]   ").append(label).append('\n');
        } else {
            r.fail++;
            log.append("  [FAIL] ").append(label)
               .append("  期望=").append(expected).append(" 实际=").append(actual).append('\n');
            r.failures.append(label).append("; ");
        }
    }

    /**
     * Used where the assertion is a condition rather than an equality. `msg` is written to the log
     * only on failure.
     */
    private void checkOk(String label, boolean cond, String msg) {
        if (cond) {
            r.pass++;
            log.append("  [OK]   ").append(label).append('\n');
        } else {
            r.fail++;
            log.append("  [FAIL] ").append(label).append("  ").append(msg).append('\n');
            r.failures.append(label).append("; ");
        }
    }

    // ---------- 版本化配置 ----------

    private void testProfile() {
        log.append("\n=== W8 版本化配置 ===\n");
        Profile.LoadResult lr = Profile.load(ctx);
        checkOk("配置加载成功", lr.ok, lr.errors.isEmpty() ? "" : lr.errors.toString());
        log.append("        ").append(lr.summary()).append('\n');
        // Returns early so the field checks below never read a profile that failed to load. Each
        // mismatch is listed in the log instead.
        if (!lr.ok) {
            for (String e : lr.errors) log.append("        不一致: ").append(e).append('\n');
            return;
        }
        Profile p = lr.profile;
        check("profile_id", p.profileId, "m2h-captured-v1");
        check("点阵格式", p.rasterFormat, "mono1-msb-black1");
        // These dimensions are interlocked: 272 pixels at one bit each gives 272 / 8 = 34 bytes
        // per row, and 34 × 295 rows = 10030 bytes in total.
        check("点阵宽", p.rasterWidth, 272);
        check("点阵高", p.rasterHeight, 295);
        check("每行字节", p.rowBytes, 34);
        check("总字节", p.totalBytes, 10030);
        check("POINT_LIMIT", p.pointLimit, 576);
        check("SEGMENT", p.segment, 192);
        check("repeat 上界", p.repeatMax, 255);
        check("队列上限", p.maxQueue, 100);
        check("请求体上限", p.maxBodyBytes, 64 * 1024);
        // The profile is expected to carry `paperVerified` = false, so a true value counts as a
        // failure.
        check("纸面核验标记（应为 false）", p.paperVerified, false);
        // Reached only after a successful load, so the logged count is the number of checks
        // reported by the loader.
        log.append("        配置校验项: ").append(lr.checks.size()).append(" 项全部一致\n");
    }

    // ---------- 命令策略 ----------

    private void testCommandPolicy() {
        log.append("\n=== W4 命令策略 ===\n");
        // 发 → 收 对照
        check("0x21 浓度 → RX 0x31", CommandPolicy.forCmd(0x21).expectedRxCmd, 0x31);
        check("0x01 开始 → RX 0x02", CommandPolicy.forCmd(0x01).expectedRxCmd, 0x02);
        check("0x13 页面尺寸 → RX 0x14", CommandPolicy.forCmd(0x13).expectedRxCmd, 0x14);
        check("0xE3 结束页 → RX 0xE4", CommandPolicy.forCmd(0xE3).expectedRxCmd, 0xE4);
        check("0xF3 结束作业 → RX 0xF4", CommandPolicy.forCmd(0xF3).expectedRxCmd, 0xF4);
        check("0x19 完成 → RX 0x00", CommandPolicy.forCmd(0x19).expectedRxCmd, 0x00);
        // 是否影响打印
        checkOk("0x01 影响打印", CommandPolicy.forCmd(0x01).affectsPrinting, "");
        checkOk("0xF3 影响打印", CommandPolicy.forCmd(0xF3).affectsPrinting, "");
        checkOk("0x1A 查询不影响打印", !CommandPolicy.forCmd(0x1A).affectsPrinting, "");
        checkOk("0xA3 状态不影响打印", !CommandPolicy.forCmd(0xA3).affectsPrinting, "");
        // 行数据命令的期望类型为 NONE
        check("0x85 位流行的期望类型", CommandPolicy.forCmd(0x85).expect, CommandPolicy.Expect.NONE);
        check("0x83 坐标行的期望类型", CommandPolicy.forCmd(0x83).expect, CommandPolicy.Expect.NONE);
        check("0x84 空白行的期望类型", CommandPolicy.forCmd(0x84).expect, CommandPolicy.Expect.NONE);
        // 完成判据：单独 RX 无效
        checkOk("单独 0xF4 不是充分完成证据", !CommandPolicy.isCompletionEvidence(0xF4), "");
        checkOk("单独 0x00 不是充分完成证据", !CommandPolicy.isCompletionEvidence(0x00), "");
        checkOk("单独 0xB3 命令码不是充分完成证据", !CommandPolicy.isCompletionEvidence(0xB3), "");
        checkOk("0xD9 心跳不是完成证据", !CommandPolicy.isCompletionEvidence(0xD9), "");
        // 超时档位
        check("默认应答超时 3s", CommandPolicy.DEFAULT_ACK_TIMEOUT_MS, 3000L);
        check("任务完成截止 120s", CommandPolicy.JOB_DEADLINE_MS, 120000L);
    }

    // ---------- 持久化队列 ----------

    private void testJobStore() {
        log.append("\n=== W5 持久化队列 ===\n");
        JobStore store = new JobStore(ctx, "ixlebex_selfcheck.db");
        // Empties all four tables of a dedicated database file. The numbered steps below depend on
        // one another's state, so each run must start from an empty queue.
        store.getWritableDatabase().delete("jobs", null, null);
        store.getWritableDatabase().delete("job_events", null, null);
        store.getWritableDatabase().delete("action_receipts", null, null);
        store.getWritableDatabase().delete("printer_state", null, null);

        // 准备一份假载荷
        byte[] payload = new byte[1088];
        // Filled with 0xFF, while `other` is filled with 0x00. The two payloads have the same
        // length but different content, which is what separates the duplicate case from the
        // conflict case.
        Arrays.fill(payload, (byte) 0xFF);

        // 1) 接单；同键同内容的重复请求判为重复并返回原任务
        JobStore.CreateResult r1 = store.createJob(
                "idem-A", payload, 272, 4, 3, 1, "m2h-captured-v1");
        checkOk("接单成功", r1.accepted, r1.error);
        check("初始状态 QUEUED", r1.job.status, "QUEUED");
        check("risk_started 初值 0", r1.job.riskStarted, 0);

        JobStore.CreateResult r2 = store.createJob(
                "idem-A", payload, 272, 4, 3, 1, "m2h-captured-v1");
        checkOk("同键同内容判为重复", r2.duplicate, "");
        check("返回同一个 jobId", r2.job.jobId, r1.job.jobId);

        // 2) 同键不同内容 → 冲突（不能默认接受）
        byte[] other = new byte[1088];
        Arrays.fill(other, (byte) 0x00);
        JobStore.CreateResult r3 = store.createJob(
                "idem-A", other, 272, 4, 3, 1, "m2h-captured-v1");
        checkOk("同键不同内容判为冲突", r3.conflict, "");
        checkOk("冲突时不覆盖原任务", !r3.accepted, "");

        // 3) 不同键同内容 → 独立接受（不因为同载荷就当成一个）
        JobStore.CreateResult r4 = store.createJob(
                "idem-B", payload, 272, 4, 3, 1, "m2h-captured-v1");
        checkOk("不同键同内容为新任务", r4.accepted && !r4.duplicate, "");
        checkOk("jobId 不同", !r4.job.jobId.equals(r1.job.jobId), "");

        // 4) 认领 → PREPARING
        checkOk("队首原子认领成功", store.claimNextQueued("M2_H") != null, "");
        // Expects the claim to have taken `r1`, which was queued before `r4`; this relies on the
        // queue being served head first.
        check("认领后状态 PREPARING", store.getJob(r1.job.jobId).status, "PREPARING");

        // 5) 标记写前风险 → RUNNING，risk_started=1，attempt=1
        checkOk("markRiskStarted 成功", store.markRiskStarted(r1.job.jobId, 1), "");
        JobStore.Job j1 = store.getJob(r1.job.jobId);
        check("risk_started 置 1", j1.riskStarted, 1);
        check("状态转 RUNNING", j1.status, "RUNNING");
        check("attempt_no 置 1", j1.attemptNo, 1);

        // 6) 进程被杀后恢复：跨风险点的任务必须转 UNKNOWN
        int changed = store.recoverOnStartup();
        checkOk("恢复过程有变更", changed > 0, "changed=" + changed);
        JobStore.Job j2 = store.getJob(r1.job.jobId);
        check("跨风险点的任务转 UNKNOWN", j2.status, "UNKNOWN");

        JobStore.Job blocking = store.blockingJob();
        checkOk("存在阻塞任务", blocking != null, "");
        if (blocking != null) {
            check("阻塞任务即 UNKNOWN 任务", blocking.jobId, r1.job.jobId);
        }

        // 7) UNKNOWN 处置的版本门禁：版本不对 → 拒绝
        String resolveMsg = store.resolveUnknown(r1.job.jobId, "printed", "act-1", j2.stateVersion + 10);
        checkOk("版本不符被拒绝", resolveMsg.contains("版本冲突"), "实际: " + resolveMsg);

        // 8) 版本正确 → 人工处置成功，结果来源为人工
        String ok = store.resolveUnknown(r1.job.jobId, "printed", "act-1", j2.stateVersion);
        check("正确版本可处置", ok, "OK");
        JobStore.Job j3 = store.getJob(r1.job.jobId);
        check("状态转 SUCCEEDED", j3.status, "SUCCEEDED");
        check("结果来源为人工", j3.resultSource, "manual");
        // Replays the same action id "act-1" with the old version. It must return the stored
        // receipt as a duplicate and must not advance `stateVersion`.
        JobStore.ActionResult duplicateResolve = store.resolveUnknownResult(
                r1.job.jobId, "printed", "act-1", j2.stateVersion);
        checkOk("重复动作返回持久化回执", duplicateResolve.ok && duplicateResolve.duplicate,
                duplicateResolve.code);
        check("重复动作不递增版本", store.getJob(r1.job.jobId).stateVersion, j3.stateVersion);

        JobStore.ReadinessBarrier barrierAfterSuccess = store.getReadinessBarrier("M2_H");
        checkOk("人工处置后保留屏障", barrierAfterSuccess.required, "");
        // Clears the barrier by passing the barrier's own version together with session 7.
        checkOk("新会话可解除屏障",
                store.confirmNewSessionReady("M2_H", barrierAfterSuccess.version, 7), "");

        // 9) 重试路径（第二个任务）
        store.claimNextQueued("M2_H");
        store.markRiskStarted(r4.job.jobId, 1);
        store.recoverOnStartup();
        JobStore.Job j4 = store.getJob(r4.job.jobId);
        check("第二个任务转 UNKNOWN", j4.status, "UNKNOWN");
        check("重试处置成功", store.resolveUnknown(
                r4.job.jobId, "retry", "act-2", j4.stateVersion), "OK");
        JobStore.Job j5 = store.getJob(r4.job.jobId);
        check("重试后回 QUEUED", j5.status, "QUEUED");
        check("重试请求不预增尝试编号", j5.attemptNo, 1);
        check("重试后 risk_started 复位", j5.riskStarted, 0);

        // 10) 事件日志：应该有一串事件
        List<?> evs = store.events(r1.job.jobId);
        // Expects at least three events for `r1`, which went through creation, claim, risk mark,
        // recovery and resolution.
        checkOk("有事件记录", evs.size() >= 3, "事件数=" + evs.size());

        // 11) 队首：重试后的任务可再次取到
        JobStore.Job next = store.nextQueued("M2_H");
        checkOk("队首可取到", next != null, "");
        if (next != null) {
            check("队首是第二个任务", next.jobId, r4.job.jobId);
        }

        // 12) 未完成任务数不超过总数，已终结任务不计入
        int active = store.activeJobCount();
        int total = store.listJobs(1000).size();
        checkOk("未完成任务数 <= 总数", active <= total, "active=" + active + " total=" + total);
        // Strictly less holds only because `r1` reached SUCCEEDED in step 8. Reordering or
        // removing that step would make this check fail.
        checkOk("已终结任务不计入队列", active < total, "active=" + active + " total=" + total);

        // 13) 状态快照
        store.updatePrinterState("M2_H", "job_test", "CONNECTED", 7);
        String[] snap = store.getPrinterState("M2_H");
        checkOk("printer_state 可读", snap != null, "");
        if (snap != null) {
            check("active_job_id", snap[0], "job_test");
            check("connection_state", snap[1], "CONNECTED");
            // The session id written as the int 7 is read back as the string "7".
            check("session_id", snap[2], "7");
        }
        // Writing a device snapshot must leave the readiness barrier required.
        checkOk("设备快照不清除恢复屏障",
                store.getReadinessBarrier("M2_H").required, "");

        store.close();
    }
}
