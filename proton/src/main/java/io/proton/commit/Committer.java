/*
 * Derives every working path from the output path plus the job and attempt IDs, so setup, commit
 * and abort calls for the same IDs meet in the same directories. The handoff from task to job is a
 * directory rename. The job side reads the pending records through a CorePendingOps built on the
 * core file system. Directory moves and deletes go through the Hadoop FileSystem for the output
 * path, while record listing, commit and abort go through the core file system.
 */
package io.proton.commit;

import io.proton.fs.CoreFileSystem;
import io.proton.fs.ProtonFileSystem;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitter;

/**
 * Magic committer: tasks write under outputPath/__magic/jobId/taskAttemptId/__base, where each file
 * is staged in the backend's temporary directory and kept as a pending commit. Task commit moves
 * the task's pending records into the job's directory; job commit commits them all, writes _SUCCESS
 * and removes the magic directory. Aborts abort the staged data.
 */
public class Committer extends PathOutputCommitter {
    private static final String COMMITTED = "committed";

    private final Path outputPath;
    private final TaskAttemptContext context;
    private final FileSystem fs;
    private final CoreFileSystem coreFs;

    public Committer(Path outputPath, TaskAttemptContext context) throws IOException {
        super(outputPath, context);
        this.outputPath = outputPath;
        this.context = context;
        this.fs = outputPath.getFileSystem(context.getConfiguration());
        // The pending ops need a CoreFileSystem, so a ProtonFileSystem is unwrapped to its
        // delegate; any other file system must itself be a CoreFileSystem or this cast throws
        // ClassCastException.
        this.coreFs = fs instanceof ProtonFileSystem
                ? (CoreFileSystem) ((ProtonFileSystem) fs).getDelegateFs() : (CoreFileSystem) fs;
    }

    private Path magicDir() {
        return new Path(outputPath, MagicOutputStream.MAGIC);
    }

    private Path jobDir(JobContext context) {
        return new Path(magicDir(), String.valueOf(context.getJobID()));
    }

    private Path taskAttemptDir(TaskAttemptContext context) {
        return new Path(jobDir(context), String.valueOf(context.getTaskAttemptID()));
    }

    /**
     * Builds a new instance on every call from the class named by pending.ops.impl, which needs a
     * public constructor taking a CoreFileSystem; any reflection failure is rethrown as an
     * IOException.
     */
    private CorePendingOps pendingOps() throws IOException {
        String impl = coreFs.getConf().get("pending.ops.impl");
        try {
            return (CorePendingOps) Class.forName(impl).getConstructor(CoreFileSystem.class).newInstance(coreFs);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the pending ops " + impl, e);
        }
    }

    @Override
    public Path getOutputPath() {
        return outputPath;
    }

    @Override
    public Path getWorkPath() throws IOException {
        return new Path(taskAttemptDir(context), MagicOutputStream.BASE);
    }

    @Override
    public void setupJob(JobContext context) throws IOException {
        fs.mkdirs(jobDir(context));
    }

    @Override
    public void setupTask(TaskAttemptContext context) throws IOException {
        fs.mkdirs(taskAttemptDir(context));
    }

    @Override
    public boolean needsTaskCommit(TaskAttemptContext context) {
        return true;
    }

    @Override
    public void commitTask(TaskAttemptContext context) throws IOException {
        // Renaming the whole attempt directory moves all its records in one step, for example
        // out/__magic/J/A to out/__magic/J/committed/A, so commitJob finds only the records of
        // attempts that committed.
        Path committed = new Path(jobDir(context), COMMITTED);
        fs.mkdirs(committed);
        Path src = taskAttemptDir(context);
        Path dst = new Path(committed, String.valueOf(context.getTaskAttemptID()));
        if (!fs.rename(src, dst)) {
            throw new IOException("Cannot commit the task: rename of " + src + " to " + dst + " failed");
        }
    }

    @Override
    public void abortTask(TaskAttemptContext context) throws IOException {
        abortAll(taskAttemptDir(context));
    }

    @Override
    public void commitJob(JobContext context) throws IOException {
        CorePendingOps ops = pendingOps();
        for (String record : ops.list(new Path(jobDir(context), COMMITTED))) {
            ops.commit(record);
        }
        // _SUCCESS is written only after every record has committed; if a commit throws, the loop
        // stops and the magic directory is left in place for abortJob.
        fs.create(new Path(outputPath, "_SUCCESS"), true).close();
        fs.delete(magicDir(), true);
    }

    @Override
    public void abortJob(JobContext context, JobStatus.State state) throws IOException {
        abortAll(magicDir());
    }

    /**
     * Records are aborted before the delete because the delete removes the record files that name
     * the staged data.
     */
    private void abortAll(Path dir) throws IOException {
        CorePendingOps ops = pendingOps();
        for (String record : ops.list(dir)) {
            ops.abort(record);
        }
        fs.delete(dir, true);
    }
}
