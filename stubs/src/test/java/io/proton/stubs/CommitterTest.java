package io.proton.stubs;

import io.proton.commit.CommitterFactory;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitterFactory;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class CommitterTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Launcher launcher;
    private static Configuration conf;
    private static FileSystem fs;

    @BeforeClass
    public static void start() throws Exception {
        launcher = new Launcher(tmp.newFolder());
        conf = new Configuration();
        launcher.clientConf.forEach(e -> conf.set(e.getKey(), e.getValue()));
        conf.setBoolean("proton.cache.enabled", true);
        conf.set(PathOutputCommitterFactory.COMMITTER_FACTORY_CLASS, CommitterFactory.class.getName());
        conf.setBoolean("fs.hdfs.impl.disable.cache", true);
        fs = FileSystem.get(URI.create(conf.get("fs.defaultFS")), conf);
    }

    @AfterClass
    public static void stop() throws Exception {
        launcher.close();
    }

    /**
     * Sets up a job and a task through the configured committer and writes the named files, each
     * holding its own name, to its work path.
     */
    private static PathOutputCommitter writeTask(Path output, JobContext job, TaskAttemptContext task, String... names)
            throws IOException {
        PathOutputCommitter committer = PathOutputCommitterFactory.createCommitter(output, task);
        committer.setupJob(job);
        committer.setupTask(task);
        for (String name : names) {
            try (FSDataOutputStream out = fs.create(new Path(committer.getWorkPath(), name))) {
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return committer;
    }

    private static TaskAttemptContext task(int job) {
        return new TaskAttemptContextImpl(conf, new TaskAttemptID("t", job, TaskType.REDUCE, 0, 0));
    }

    @Test
    public void outputAppearsOnlyWhenTheJobCommits() throws Exception {
        Path output = new Path("/out");
        JobContext job = new JobContextImpl(conf, new JobID("t", 1));
        TaskAttemptContext task = task(1);
        PathOutputCommitter committer = writeTask(output, job, task, "part-0");
        assertFalse(fs.exists(new Path(output, "part-0")));
        committer.commitTask(task);
        assertFalse(fs.exists(new Path(output, "part-0")));

        committer.commitJob(job);
        assertEquals(6, fs.getFileStatus(new Path(output, "part-0")).getLen());
        assertTrue(fs.exists(new Path(output, "_SUCCESS")));
        assertFalse(fs.exists(new Path(output, "__magic")));
    }

    @Test
    public void namesWithSpaceOrPercentCommitUnderAnOutputDirNamedBase() throws Exception {
        Path output = new Path("/drv/__base/out");
        JobContext job = new JobContextImpl(conf, new JobID("t", 3));
        TaskAttemptContext task = task(3);
        PathOutputCommitter committer = writeTask(output, job, task, "a b.txt", "100%.txt");
        committer.commitTask(task);
        committer.commitJob(job);

        for (String name : new String[] {"a b.txt", "100%.txt"}) {
            try (FSDataInputStream in = fs.open(new Path(output, name))) {
                assertEquals(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void failedTaskRenameFailsTheTaskCommit() throws Exception {
        Path output = new Path("/clash");
        JobContext job = new JobContextImpl(conf, new JobID("t", 4));
        TaskAttemptContext task = task(4);
        PathOutputCommitter committer = writeTask(output, job, task, "part-0");
        launcher.cluster.getFileSystem()
                .create(new Path(output, "__magic/" + job.getJobID() + "/committed/" + task.getTaskAttemptID())).close();

        assertThrows(IOException.class, () -> committer.commitTask(task));
        assertFalse(fs.exists(new Path(output, "_SUCCESS")));
        assertFalse(fs.exists(new Path(output, "part-0")));
    }

    @Test
    public void abortedJobLeavesNoOutputAndNoStagedData() throws Exception {
        Path output = new Path("/aborted");
        JobContext job = new JobContextImpl(conf, new JobID("t", 2));
        TaskAttemptContext task = task(2);
        PathOutputCommitter committer = writeTask(output, job, task, "part-0");
        committer.commitTask(task);
        committer.abortJob(job, JobStatus.State.FAILED);

        assertFalse(fs.exists(new Path(output, "part-0")));
        assertFalse(fs.exists(new Path(output, "__magic")));
        FileSystem hdfs = launcher.cluster.getFileSystem();
        assertEquals(0, hdfs.listStatus(new Path(hdfs.getWorkingDirectory(), ".backend-fs-tmp")).length);
    }
}
