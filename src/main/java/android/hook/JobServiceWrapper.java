/*
 * Holds one guest job's mapping and moves it through a Parcel, which is how JobSchedulerService's
 * jobs file stores its list. Only the Parcel form is written, so every field here must be both
 * written and read back for a record to survive a restart.
 */
package android.hook;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One guest job the sandbox scheduled on the host: the id the host scheduler knows (virtualJobId)
 * and what the guest knows it by, its namespace, uid, user and JobService.
 */
public class JobServiceWrapper implements Parcelable {
    /**
     * Assigned from JobSchedulerService's counter when the record is made; the host scheduler and
     * getStatus know the job only by this id.
     */
    public int virtualJobId;
    public int uid;
    public int userId;
    /**
     * The id the guest put in its JobInfo; find matches a record on this, the uid and the
     * namespace together.
     */
    public int jobId;
    public String namespace;
    public ComponentName service;

    public JobServiceWrapper(int virtualJobId, int uid, int userId, int jobId, String namespace, ComponentName service) {
        this.virtualJobId = virtualJobId;
        this.uid = uid;
        this.userId = userId;
        this.jobId = jobId;
        this.namespace = namespace;
        this.service = service;
    }

    /**
     * Reads in exactly the order writeToParcel writes: four ints, the namespace string, then the
     * component, so a change to one side must be made to the other.
     */
    protected JobServiceWrapper(Parcel in) {
        virtualJobId = in.readInt();
        uid = in.readInt();
        userId = in.readInt();
        jobId = in.readInt();
        namespace = in.readString();
        // ComponentName.readFromParcel gives null back when a null service was written.
        service = ComponentName.readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(virtualJobId);
        dest.writeInt(uid);
        dest.writeInt(userId);
        dest.writeInt(jobId);
        dest.writeString(namespace);
        ComponentName.writeToParcel(service, dest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<JobServiceWrapper> CREATOR = new Creator<JobServiceWrapper>() {
        @Override
        public JobServiceWrapper createFromParcel(Parcel in) {
            return new JobServiceWrapper(in);
        }

        @Override
        public JobServiceWrapper[] newArray(int size) {
            return new JobServiceWrapper[size];
        }
    };
}
