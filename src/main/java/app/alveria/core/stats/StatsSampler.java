/*
 * Samples game and phone statistics once per tick() call and turns them into display rows on
 * request. tick() reads frame timing and /proc and /sys files for each stat in the current list.
 * It stores the newest value per stat in values and keeps up to 40 non-null values per stat in
 * histories. rows() then combines those maps with per-core state left by the last tick (clocks,
 * loads, phone memory) into one row per stat. The ticks counter, advanced at the end of each tick,
 * sets how often the costlier reads run, so rows() only reports what earlier ticks gathered.
 */
package app.alveria.core.stats;

import android.system.Os;
import android.system.OsConstants;

import app.alveria.core.game.FrameCounter;
import app.alveria.core.game.FrameRate;
import app.alveria.core.system.KernelFiles;
import app.alveria.core.system.UtilKt;
import app.alveria.ui.kit.Factorio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class StatsSampler implements StatsSource {
    /**
     * Current kHz of each core from the last CLOCK sample, indexed like cores.clusters; stays null
     * until CLOCK has been sampled once.
     */
    public long[] clocks;
    public final CoreLoad coreLoad;
    public final CpuUse cpu;
    public final Cores cores;
    public final Function0 gamePid;
    /**
     * The pid whose GPU memory figures were last read; a different pid forces an immediate
     * re-read.
     */
    public Integer gpuPid;
    public final HashMap histories;
    public Float lastTemperature;
    /**
     * Per-core load percentages from the game's threads; null until two CORES readings have been
     * taken for a known pid.
     */
    public float[] loads;
    public final Function0 temperature;
    /**
     * The latest value per stat, including null when a stat could not be read this tick, so rows()
     * shows it as missing.
     */
    public final HashMap values;
    public final FrameCounter frames;
    public List stats;
    public final FrameRate rate;
    public final GpuLoad gpuLoad;
    public final File gpuMemory;
    /**
     * Count of completed tick() calls; the modulo checks on it start at 0, so the first tick
     * always refreshes core loads, temperature and GPU memory.
     */
    public long ticks;
    public Float phoneFreeMb = null;
    public float phoneTotalMb = 0.0f;
    public Long gpuCountedKb = null;
    public Long gpuMappedKb = null;

    public StatsSampler(FrameCounter frames, Function0 gamePid, Function0 temperature, File gpuMemory) {
        // A null gpuMemory turns off the GPU memory correction for RAM.
        GpuLoad load = GpuLoad.Companion.find();
        long clockTicksPerSecond = Os.sysconf(OsConstants._SC_CLK_TCK);
        // sysconf returns -1 on failure, and both clock-tick values later act as divisors in the
        // CPU and core load formulas, so each is held at 1 or more.
        if (clockTicksPerSecond < 1L) {
            clockTicksPerSecond = 1L;
        }
        int processors = (int) Os.sysconf(OsConstants._SC_NPROCESSORS_CONF);
        if (processors < 1) {
            processors = 1;
        }
        CpuUse cpuUse = new CpuUse(clockTicksPerSecond, processors);
        Cores ofThisPhone = Factorio.ofThisPhone();
        long coreClockTicks = Os.sysconf(OsConstants._SC_CLK_TCK);
        if (coreClockTicks < 1L) {
            coreClockTicks = 1L;
        }
        this.frames = frames;
        this.gamePid = gamePid;
        this.temperature = temperature;
        this.gpuLoad = load;
        this.gpuMemory = gpuMemory;
        this.cpu = cpuUse;
        this.cores = ofThisPhone;
        this.stats = Stat.DEFAULT;
        this.rate = new FrameRate();
        // CoreLoad is sized by the number of cores listed in cores.clusters, which is also the
        // size tick() uses for clocks.
        this.coreLoad = new CoreLoad(coreClockTicks, this.cores.clusters.length);
        this.values = new HashMap();
        this.histories = new HashMap();
    }

    @Override
    public final List<Stat> getStats() {
        return this.stats;
    }

    @Override
    public final List<Row> rows() {
        Cores cores = this.cores;
        int[] clusters = cores.clusters;
        long[] maxKhz = cores.maxKhz;
        Iterable<Stat> iterable = this.stats;
        // Builds one row per stat in the order of stats. A stat that has never produced a value
        // still gets a row, with a null value and an empty history.
        ArrayList rows = new ArrayList();
        for (Stat stat : iterable) {
            Float value = (Float) this.values.get(stat);
            float[] history;
            if (stat == Stat.FPS) {
                // FPS history comes from FrameRate instead of histories, because tick() keeps the
                // frame rate's own record.
                history = CollectionsKt.toFloatArray(this.rate.history);
            } else {
                ArrayDeque deque = (ArrayDeque) this.histories.get(stat);
                history = deque != null ? CollectionsKt.toFloatArray(deque) : new float[0];
            }
            float limit;
            switch (stat.ordinal()) {
                case 4: {
                    // CLOCK: the fastest core's maximum, in GHz
                    Long maxClock = ArraysKt.maxOrNull(maxKhz);
                    // maxKhz is in kHz, so dividing by 1,000,000 gives GHz: a top core limit of
                    // 2,841,600 kHz gives 2.8416. With no cores the limit is 0.
                    limit = (maxClock != null ? maxClock.longValue() : 0L) / 1000000.0f;
                    break;
                }
                case 5:
                    // RAM: the phone's total memory
                    limit = this.phoneTotalMb;
                    break;
                default:
                    limit = 0.0f;
                    break;
            }
            float[] bars;
            switch (stat.ordinal()) {
                case 3: {
                    // CORES: load of each core as a fraction
                    float[] loads = this.loads;
                    if (loads != null) {
                        int length = loads.length;
                        bars = new float[length];
                        for (int i = 0; i < length; i++) {
                            // loads hold percentages, so 75 becomes a bar of 0.75.
                            bars[i] = loads[i] / 100.0f;
                        }
                    } else {
                        bars = null;
                    }
                    break;
                }
                case 4: {
                    // CLOCK: clock of each core relative to its maximum
                    long[] clocks = this.clocks;
                    if (clocks != null) {
                        int length = clocks.length;
                        bars = new float[length];
                        for (int i = 0; i < length; i++) {
                            long max = maxKhz[i];
                            // Each core is compared with its own maximum, so 1,200,000 of
                            // 2,400,000 kHz gives 0.5. A core with no known maximum shows 0, which
                            // avoids dividing by zero.
                            bars[i] = max > 0L ? (float) clocks[i] / max : 0.0f;
                        }
                    } else {
                        bars = null;
                    }
                    break;
                }
                default:
                    bars = null;
                    break;
            }
            float top = stat.top(history, limit);
            boolean warning;
            // Warnings are checked only when there is a current value. The RAM case ignores that
            // value and looks at the phone's free memory, warning below 500 MB.
            if (value != null) {
                float current = value.floatValue();
                Float freeMb = this.phoneFreeMb;
                switch (stat.ordinal()) {
                    case 0:
                        // The lower bound of 1 keeps a rate of 0, such as when no frames are being
                        // drawn, from raising a warning.
                        warning = current >= 1.0f && current < 29.5f;
                        break;
                    case 1:
                        warning = current > 50.0f;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                        warning = false;
                        break;
                    case 5:
                        warning = freeMb != null && freeMb.floatValue() < 500.0f;
                        break;
                    case 7:
                        warning = current >= 45.0f;
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            } else {
                warning = false;
            }
            Float f;
            String megabytes = (stat == Stat.RAM && (f = this.phoneFreeMb) != null) ? Stat.megabytes(f.floatValue()).concat(" free") : null;
            // Only the CORES and CLOCK rows carry the core-to-cluster map, so the bars can be
            // grouped.
            int[] clusterOfCore = stat != Stat.CORES && stat != Stat.CLOCK ? null : clusters;
            ArrayList clusterClocks = null;
            if (stat == Stat.CLOCK) {
                long[] clocks = this.clocks;
                if (clocks != null) {
                    Integer lastCluster = ArraysKt.maxOrNull(clusters);
                    int last = lastCluster != null ? lastCluster.intValue() : -1;
                    clusterClocks = new ArrayList();
                    // Cluster numbers are walked from 0 up to the highest one present. A number
                    // with no cores leaves coresInCluster empty and ends the build early.
                    for (int cluster = 0; cluster <= last; cluster++) {
                        ArrayList<Integer> coresInCluster = new ArrayList<>();
                        for (int core = 0; core < clusters.length; core++) {
                            if (clusters[core] == cluster) {
                                coresInCluster.add(core);
                            }
                        }
                        if (coresInCluster.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        long clusterClock = clocks[coresInCluster.get(0)];
                        for (int core : coresInCluster) {
                            if (clusterClock < clocks[core]) {
                                clusterClock = clocks[core];
                            }
                        }
                        long clusterMax = maxKhz[coresInCluster.get(0)];
                        for (int core : coresInCluster) {
                            if (clusterMax < maxKhz[core]) {
                                clusterMax = maxKhz[core];
                            }
                        }
                        // Each cluster reports its fastest current core and its highest maximum,
                        // in GHz. For example, cores 4 to 7 at 1,800,000 to 2,400,000 kHz give 2.4
                        // GHz.
                        clusterClocks.add(new Cluster(clusterClock / 1000000.0f, clusterMax / 1000000.0f));
                    }
                }
            }
            rows.add(new Row(stat, value, history, top, warning, megabytes, bars, clusterOfCore, clusterClocks));
        }
        return rows;
    }

    @Override
    public final void setStats(List<Stat> stats) {
        this.stats = stats;
    }

    @Override
    public final void tick(long nowNs) {
        // The frame sample is taken once and fed to FrameRate before the loop, so the FPS case
        // reads a rate that already includes this tick.
        FrameCounter.Sample sample = this.frames.sample();
        FrameRate frameRate = this.rate;
        frameRate.add(sample, nowNs);
        // The game pid is read once, so every stat in this tick looks at the same process even if
        // the pid changes meanwhile.
        Integer pid = (Integer) this.gamePid.invoke();
        for (Stat stat : (List<Stat>) this.stats) {
            Float f;
            switch (stat.ordinal()) {
                case 0:
                    // FPS
                    f = sample != null ? Float.valueOf(frameRate.current) : null;
                    break;
                case 1: {
                    // Longest recent frame, in milliseconds
                    boolean fresh = sample != null && nowNs - sample.swappedNs < 1500000000L;
                    f = null;
                    if (sample != null && fresh && sample.longestFrameUs > 0L) {
                        f = Float.valueOf(sample.longestFrameUs / 1000.0f);
                    }
                    break;
                }
                case 2: {
                    // CPU use of the game process over roughly the last second
                    Long cpuTicks = null;
                    if (pid != null) {
                        cpuTicks = Factorio.cpuTicks(KernelFiles.statFields(UtilKt.readOrEmpty(new File("/proc/" + pid.intValue() + "/stat"))));
                    }
                    CpuUse cpuUse = this.cpu;
                    ArrayDeque samples = cpuUse.samples;
                    if (cpuTicks == null) {
                        // With no pid or an unreadable stat file the window is emptied, so a later
                        // process never takes a delta against this one's ticks.
                        samples.clear();
                        f = null;
                        break;
                    }
                    // Tick counts can only grow for a single process. A smaller count means a
                    // different process, so older samples are dropped.
                    if (!samples.isEmpty() && cpuTicks.longValue() < ((Number) ((Pair) samples.last()).getFirst()).longValue()) {
                        samples.clear();
                    }
                    samples.addLast(new Pair(cpuTicks, Long.valueOf(nowNs)));
                    // The second-oldest sample is kept only while it is less than 1 s old. This
                    // leaves the oldest sample just beyond 1 s, and two samples always stay.
                    while (samples.size() > 2 && nowNs - ((Number) ((Pair) samples.get(1)).getSecond()).longValue() >= 1000000000L) {
                        samples.removeFirst();
                    }
                    Pair oldest = (Pair) samples.get(0);
                    long oldestTicks = ((Number) oldest.getFirst()).longValue();
                    long elapsedNs = nowNs - ((Number) oldest.getSecond()).longValue();
                    // At least 0.4 s must separate the samples, so the first tick, whose only
                    // sample is itself, reports null. For example, 150 ticks in 1 s at 100 ticks
                    // per second over 8 cores gives 1.5 / 1 / 8, which is 18.75%, clamped to
                    // 0–100.
                    if (elapsedNs >= 400000000L) {
                        f = RangesKt.coerceIn((float) ((cpuTicks.longValue() - oldestTicks) * 1.0E9d / cpuUse.clockTicks / elapsedNs / cpuUse.cores * 100.0d), 0.0f, 100.0f);
                    } else {
                        f = null;
                    }
                    break;
                }
                case 3: {
                    // Load of each core from the game's threads, refreshed every fourth tick
                    if (this.ticks % 4L == 0L) {
                        float[] loads = null;
                        if (pid != null) {
                            File[] tasks = new File("/proc/" + pid.intValue() + "/task").listFiles();
                            // listFiles returns null when the process has gone or cannot be
                            // listed; that is treated as a process with no threads.
                            if (tasks == null) {
                                tasks = new File[0];
                            }
                            ArrayList threads = new ArrayList();
                            for (File task : tasks) {
                                String name = task.getName();
                                Pair thread = null;
                                Integer tid = StringsKt.toIntOrNull(name);
                                if (tid != null) {
                                    List statFields = KernelFiles.statFields(UtilKt.readOrEmpty(new File(task, "stat")));
                                    Long cpuTicks = Factorio.cpuTicks(statFields);
                                    // Field 36 of the parsed stat line is read as the core the
                                    // thread is on. Threads with non-numeric names, unreadable
                                    // ticks or no core are skipped.
                                    String lastCpu = cpuTicks != null ? (String) CollectionsKt.getOrNull(statFields, 36) : null;
                                    Integer core = lastCpu != null ? StringsKt.toIntOrNull(lastCpu) : null;
                                    Pair ticksOnCore = (cpuTicks == null || core == null) ? null : new Pair(cpuTicks, core);
                                    if (ticksOnCore != null) {
                                        thread = new Pair(tid, ticksOnCore);
                                    }
                                }
                                if (thread != null) {
                                    threads.add(thread);
                                }
                            }
                            Map map = MapsKt.toMap(threads);
                            CoreLoad coreLoad = this.coreLoad;
                            int coreCount = coreLoad.cores;
                            Long lastNs = coreLoad.lastNs;
                            // The first reading only records a snapshot and leaves loads null,
                            // because a load needs a previous snapshot and a positive time gap.
                            if (lastNs != null && nowNs > lastNs.longValue()) {
                                long[] perCore = new long[coreCount];
                                for (Object item : map.entrySet()) {
                                    Map.Entry entry = (Map.Entry) item;
                                    int tid = ((Number) entry.getKey()).intValue();
                                    Pair ticksOnCore = (Pair) entry.getValue();
                                    Long previous = (Long) coreLoad.last.get(Integer.valueOf(tid));
                                    if (previous != null) {
                                        long previousTicks = previous.longValue();
                                        long threadTicks = ((Number) ticksOnCore.getFirst()).longValue();
                                        int core = ((Number) ticksOnCore.getSecond()).intValue();
                                        // A thread with no earlier reading is skipped. So is a
                                        // thread whose ticks went backwards (a reused tid) or
                                        // whose core is outside the known range. All of a thread's
                                        // ticks since the last reading count toward the core it is
                                        // on now.
                                        if (core >= 0 && core < coreCount && threadTicks >= previousTicks) {
                                            perCore[core] = threadTicks - previousTicks + perCore[core];
                                        }
                                    }
                                }
                                double d = (nowNs - lastNs.longValue()) / 1.0E9d;
                                loads = new float[coreCount];
                                for (int core = 0; core < coreCount; core++) {
                                    // Ticks over clockTicks times the seconds elapsed gives the
                                    // busy share. For example, 50 ticks in 0.5 s at 100 ticks per
                                    // second is 50 / 50, which is 100%.
                                    loads[core] = RangesKt.coerceIn((float) (perCore[core] / (coreLoad.clockTicks * d) * 100.0d), 0.0f, 100.0f);
                                }
                            }
                            Map linkedHashMap = new LinkedHashMap();
                            for (Object obj : map.entrySet()) {
                                linkedHashMap.put(((Map.Entry) obj).getKey(), Long.valueOf(((Number) ((Pair) ((Map.Entry) obj).getValue()).getFirst()).longValue()));
                            }
                            // The snapshot is replaced after each reading, so the next delta
                            // always spans exactly one refresh interval.
                            coreLoad.last = linkedHashMap;
                            coreLoad.lastNs = Long.valueOf(nowNs);
                        }
                        // When no pid is known on a refresh tick, loads becomes null, but the old
                        // snapshot in coreLoad is kept.
                        this.loads = loads;
                    }
                    float[] loads = this.loads;
                    // The CORES value is the busiest core's load.
                    f = loads != null ? ArraysKt.maxOrNull(loads) : null;
                    break;
                }
                case 4: {
                    // Current clock of each core, in kHz
                    int length = this.cores.clusters.length;
                    long[] clocks = new long[length];
                    for (int core = 0; core < length; core++) {
                        Long readLong = KernelFiles.readLong(new File("/sys/devices/system/cpu/cpu" + core + "/cpufreq/scaling_cur_freq"));
                        // A core whose frequency file cannot be read counts as 0 kHz. If every
                        // core reads 0, the value below is null instead of 0 GHz.
                        clocks[core] = readLong != null ? readLong.longValue() : 0L;
                    }
                    this.clocks = clocks;
                    Long maxClock = ArraysKt.maxOrNull(clocks);
                    f = maxClock != null && maxClock.longValue() > 0L ? Float.valueOf(maxClock.longValue() / 1000000.0f) : null;
                    break;
                }
                case 5: {
                    // Memory of the phone and of the game process, in MB
                    Map memInfo = KernelFiles.keyValues(new File("/proc/meminfo"));
                    Long memTotal = (Long) memInfo.get("MemTotal");
                    if (memTotal != null) {
                        // meminfo reports kB, so dividing by 1024 gives MB. If MemTotal is
                        // missing, the last known total is kept.
                        this.phoneTotalMb = memTotal.longValue() / 1024.0f;
                    }
                    Long memAvailable = (Long) memInfo.get("MemAvailable");
                    this.phoneFreeMb = memAvailable != null ? Float.valueOf(memAvailable.longValue() / 1024.0f) : null;
                    f = null;
                    if (pid != null) {
                        Map status = KernelFiles.keyValues(new File("/proc/" + pid.intValue() + "/status"));
                        // Reading GPU memory and scanning smaps is costly, so it runs only when
                        // the pid changes or on every sixteenth tick. Other ticks reuse
                        // gpuCountedKb and gpuMappedKb.
                        if (!pid.equals(this.gpuPid) || this.ticks % 16L == 0L) {
                            this.gpuPid = pid;
                            File memoryFile = this.gpuMemory;
                            Long countedKb = null;
                            if (memoryFile != null) {
                                Long readLong = KernelFiles.readLong(memoryFile);
                                // The value read from the GPU memory file is divided by 1024
                                // before it is stored as gpuCountedKb.
                                countedKb = readLong != null ? Long.valueOf(readLong.longValue() / 1024L) : null;
                            }
                            this.gpuCountedKb = countedKb;
                            Long mappedKb = null;
                            // smaps is scanned only when the driver figure is known, since the
                            // mapped share is used only together with it.
                            if (countedKb != null) {
                                try {
                                    Charset charset = Charsets.UTF_8;
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/" + pid.intValue() + "/smaps")), charset), 8192);
                                    try {
                                        mappedKb = KernelFiles.gpuMappedKb(TextStreamsKt.lineSequence(reader));
                                    } catch (Throwable e) {
                                        CloseableKt.closeFinally(reader, e);
                                        // The reader is closed with the failure attached, and the
                                        // failure is thrown again so the outer catch can turn any
                                        // read or parse error into a null mapped figure.
                                        throw e;
                                    }
                                    reader.close();
                                } catch (Throwable e) {
                                    mappedKb = null;
                                }
                            }
                            this.gpuMappedKb = mappedKb;
                        }
                        Long gpuMappedKb = this.gpuMappedKb;
                        Long gpuCountedKb = this.gpuCountedKb;
                        Long rssKb = (Long) status.get("VmRSS");
                        Long totalKb = null;
                        if (rssKb != null) {
                            long residentKb = rssKb.longValue();
                            Long swap = (Long) status.get("VmSwap");
                            long swapKb = swap != null ? swap.longValue() : 0L;
                            if (gpuMappedKb != null && gpuCountedKb != null) {
                                // Count GPU memory once: drop its mapped share from RSS, add the driver's figure
                                long ownKb = residentKb - gpuMappedKb.longValue();
                                if (ownKb < 0L) {
                                    ownKb = 0L;
                                }
                                // For example, an RSS of 900,000 kB, 200,000 kB mapped, 300,000 kB
                                // counted and 50,000 kB of swap give 700,000 + 50,000 + 300,000 =
                                // 1,050,000 kB, about 1025.4 MB. Clamping own memory at 0 keeps
                                // the total from dropping below the driver figure.
                                totalKb = Long.valueOf(gpuCountedKb.longValue() + (ownKb + swapKb));
                            } else {
                                // Without both GPU figures the total is just resident memory plus
                                // swap. A missing VmRSS leaves the value null.
                                totalKb = Long.valueOf(residentKb + swapKb);
                            }
                        }
                        if (totalKb != null) {
                            f = Float.valueOf(totalKb.longValue() / 1024.0f);
                        }
                    }
                    break;
                }
                case 6: {
                    // GPU load
                    f = null;
                    if (pid != null) {
                        GpuLoad gpuLoad = this.gpuLoad;
                        if (gpuLoad != null) {
                            // GPU load is read only while a game pid is known, and the parser may
                            // return null for text it cannot read.
                            f = (Float) gpuLoad.getParse().invoke(UtilKt.readOrEmpty(gpuLoad.getFile()));
                        }
                    }
                    break;
                }
                case 7:
                    // Temperature, refreshed every sixteenth tick
                    if (this.ticks % 16L == 0L) {
                        this.lastTemperature = (Float) this.temperature.invoke();
                    }
                    // Between refreshes the cached temperature is reported again, so its history
                    // holds repeated entries.
                    f = this.lastTemperature;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            // A null value is stored so the row shows the stat as missing, but only non-null
            // values enter the history.
            this.values.put(stat, f);
            if (f != null) {
                HashMap hashMap = this.histories;
                Object history = hashMap.get(stat);
                if (history == null) {
                    history = new ArrayDeque();
                    hashMap.put(stat, history);
                }
                ArrayDeque deque = (ArrayDeque) history;
                deque.addLast(f);
                // Each history keeps at most the 40 newest values; the oldest is dropped first.
                while (deque.size() > 40) {
                    deque.removeFirst();
                }
            }
        }
        // ticks advances only after every stat has been sampled, so all stats in one call see the
        // same count for their modulo checks.
        this.ticks += 1L;
    }
    /** The clock of one cluster of cores: its fastest core now and its highest maximum, in GHz. */
    public static final class Cluster {
        public final float ghz;
        public final float maxGhz;

        public Cluster(float ghz, float maxGhz) {
            this.ghz = ghz;
            this.maxGhz = maxGhz;
        }
    }

    /**
     * One stat as the overlay draws it: the current value (null when missing), the history for the
     * graph and the value its top stands for, whether it is worrying, a detail such as the free
     * memory, per-core bars as fractions, the cluster of each core and the clock of each cluster.
     */
    public static final class Row {
        public final Stat stat;
        public final Float value;
        public final float[] history;
        public final float top;
        public final boolean worrying;
        public final String detail;
        public final float[] bars;
        public final int[] groups;
        public final List<Cluster> clusters;

        public Row(Stat stat, Float value, float[] history, float top, boolean worrying, String detail, float[] bars, int[] groups, List<Cluster> clusters) {
            this.stat = stat;
            this.value = value;
            this.history = history;
            this.top = top;
            this.worrying = worrying;
            this.detail = detail;
            this.bars = bars;
            this.groups = groups;
            this.clusters = clusters;
        }
    }
}
