/*
 * Adds `$fr$processTagContext` to Lucee's PageExceptionImpl. It reads the exception's tag-context
 * array as a list of maps. It then records each map's type, template and Raw_Trace into a context
 * created by the management recorder. Each missing piece ends the method quietly.
 */
package java.mixins.fusionreactor.api.lucee;

import java.management.fusionreactor.ILuceeStackTraceContext;
import java.management.fusionreactor.ILuceeStackTraceContextRecorder;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.MixinUtils;
import java.util.List;
import java.util.Map;

@ClassMatcher(value = "lucee/runtime/exp/PageExceptionImpl", interfaceType = LuceePageExceptionImplMixin.IFRPageExceptionImpl.class, systemKey = "fr.lucee.exception.request.extra.enabled")
public class LuceePageExceptionImplMixin {
	/**
	 * Shares its name with the target's own field, so after the Proxy$Array type is renamed to
	 * Lucee's Array it reads that field.
	 */
	Proxy$Array tagContext;

	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/lucee/LuceePageExceptionImplMixin$Proxy$Array", newName = "lucee/runtime/type/Array"))
	public void $fr$processTagContext() {
		try {
			final ILuceeStackTraceContextRecorder recorder = Management.getLuceeStackTraceContextRecorder();
			if (recorder == null) {
				return;
			}
			// The context is created before the tagContext checks, so it exists even when there
			// are no frames to record.
			final ILuceeStackTraceContext context = recorder.createContext();
			if (context == null) {
				return;
			}
			if (tagContext == null) {
				return;
			}
			final List<Map> list = tagContext.toList();
			if (list == null || list.isEmpty()) {
				return;
			}
			// Recording state is checked before each frame: with five frames, if recording stops
			// after the second, only two are recorded.
			for (final Map frame : list) {
				if (!context.isRecording()) {
					return;
				}
				// Missing keys pass null. A non-String value throws a ClassCastException, which is
				// caught below and keeps the frames already recorded.
				context.recordFrame((String) frame.get("type"), (String) frame.get("template"),
						(String) frame.get("Raw_Trace"));
			}
		} catch (final Throwable e) {
			// Any Throwable is caught and only debug-logged, so building the exception is not
			// disturbed.
			MixinUtils.debugLogError("LuceePageExceptionImplMixin: Error creating LuceeStackTraceContext", e);
		}
	}

	public interface IFRPageExceptionImpl {
		void $fr$processTagContext();
	}

	public interface Proxy$Array {
		List<Map> toList();
	}
}
