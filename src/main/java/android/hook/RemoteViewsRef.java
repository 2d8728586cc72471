/*
 * Binds reflective handles on RemoteViews and several of its nested action classes: the view's
 * constructor, action list, application info and package; each action's apply variants and view
 * id; the pending intents held by click and template actions; and the type, method name, value and
 * resource ids of reflection-style actions. Each nested reference class binds on its own, so a
 * nested class missing on the running platform leaves only its own TYPE and handles null.
 */
package android.hook;

import android.app.PendingIntent;
import android.content.pm.ApplicationInfo;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class RemoteViewsRef {
    /**
     * Bound from the class object, so TYPE is the RemoteViews class itself; a handle whose member
     * is missing still stays null.
     */
    public static Class<?> TYPE = ReflectionHelper.bindClass(RemoteViewsRef.class, RemoteViews.class);
    @ParamTypes(a = {ApplicationInfo.class, int.class})
    public static RefConstructor<RemoteViews> ctor;
    public static RefField<ArrayList<Object>> mActions;
    public static RefField<ApplicationInfo> mApplication;
    @SdkVersion(a = 23)
    public static RefField<String> mPackage;

    public static class ActionRef {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(ActionRef.class, "android.widget.RemoteViews$Action");
        @SdkVersion(a = 30)
        @ParamClassNames(a = {"android.view.View", "android.view.ViewGroup", "android.widget.RemoteViews$OnClickHandler"})
        public static RefMethod<Void> apply;
        @SdkVersion(a = 33)
        @Name(a = "apply")
        @ParamClassNames(a = {"android.view.View", "android.view.ViewGroup", "android.widget.RemoteViews$InteractionHandler", "android.widget.RemoteViews$ColorResources"})
        public static RefMethod<Void> applyS;
        @Name(a = "apply")
        @ParamClassNames(a = {"android.view.View", "android.view.ViewGroup", "android.widget.RemoteViews$ActionApplyParams"})
        public static RefMethod<Void> applyU;
        /**
         * Integer viewId field declared on the base Action class.
         */
        public static IntField viewId;
    }

    public static class SetOnClickResponseRef {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(SetOnClickResponseRef.class, "android.widget.RemoteViews$SetOnClickResponse");
        /**
         * Typed with the public RemoteResponse class, whose mPendingIntent field RemoteResponseRef
         * binds from the class object.
         */
        public static RefField<RemoteViews.RemoteResponse> mResponse;
    }

    public static class RemoteResponseRef {
        public static Class<?> TYPE = ReflectionHelper.bindClass(RemoteResponseRef.class, RemoteViews.RemoteResponse.class);
        public static RefField<PendingIntent> mPendingIntent;
    }

    public static class SetOnClickPendingIntentRef {
        /**
         * Both the class and its pendingIntent handle are tagged SdkVersion 28.
         */
        @SdkVersion(a = 28)
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(SetOnClickPendingIntentRef.class, "android.widget.RemoteViews$SetOnClickPendingIntent");
        @SdkVersion(a = 28)
        public static RefField<PendingIntent> pendingIntent;
    }

    public static class SetPendingIntentTemplateRef {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(SetPendingIntentTemplateRef.class, "android.widget.RemoteViews$SetPendingIntentTemplate");
        public static RefField<PendingIntent> pendingIntentTemplate;
    }

    public static class ReflectionActionRef {
        /**
         * Plain int constants naming value kinds by code (e.g. STRING is 9, URI is 11). int has no
         * factory, so binding never touches them.
         */
        public static final int BITMAP = 12;
        public static final int BLEND_MODE = 17;
        public static final int BOOLEAN = 1;
        public static final int BUNDLE = 13;
        public static final int BYTE = 2;
        public static final int CHAR = 8;
        public static final int CHAR_SEQUENCE = 10;
        public static final int COLOR_STATE_LIST = 15;
        public static final int DOUBLE = 7;
        public static final int FLOAT = 6;
        public static final int ICON = 16;
        public static final int INT = 4;
        public static final int INTENT = 14;
        public static final int LONG = 5;
        public static final int SHORT = 3;
        public static final int STRING = 9;
        public static final int URI = 11;
        /**
         * type and methodName on ReflectionAction are tagged SdkVersion 30, while
         * BaseReflectionActionRef binds the same two names on BaseReflectionAction; value carries
         * no tag.
         */
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(ReflectionActionRef.class, "android.widget.RemoteViews$ReflectionAction");
        @SdkVersion(a = 30)
        public static IntField type;
        @SdkVersion(a = 30)
        public static RefField<String> methodName;
        public static RefField<Object> value;
    }

    public static class BaseReflectionActionRef {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(BaseReflectionActionRef.class, "android.widget.RemoteViews$BaseReflectionAction");
        public static IntField type;
        public static RefField<String> methodName;
    }

    public static class ResourceReflectionActionRef {
        /**
         * mResourceType exists in both this class and AttributeReflectionActionRef; each handle is
         * bound against its own class.
         */
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(ResourceReflectionActionRef.class, "android.widget.RemoteViews$ResourceReflectionAction");
        public static IntField mResId;
        public static IntField mResourceType;
    }

    public static class AttributeReflectionActionRef {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(AttributeReflectionActionRef.class, "android.widget.RemoteViews$AttributeReflectionAction");
        public static IntField mAttrId;
        public static IntField mResourceType;
    }
}
