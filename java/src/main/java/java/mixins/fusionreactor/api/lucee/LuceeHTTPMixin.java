/*
 * Declares what the mixin adds to Lucee's HTTP tag classes, matched by the three internal class
 * names in the class matcher. Two added fields, a transaction and a parent context, each get a
 * plain getter and setter, and each starts as null until its setter is called. The abstract
 * getters are bound by name to the tag's own fields, so their values come from the tag instance,
 * not from code here. The nested interface repeats every one of these signatures, and callers
 * reach the added members through it.
 */
package java.mixins.fusionreactor.api.lucee;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(value = {"lucee/runtime/tag/Http", "lucee/runtime/tag/Http4", "lucee/runtime/tag/Http41"}, interfaceType = LuceeHTTPMixin.$fr$ILuceeHTTPMixin.class, systemKey = "fr.mixin.lucee.http")
public abstract class LuceeHTTPMixin {
    // Added to the target instance; only `$fr$setTransaction` writes it and only
    // `$fr$getTransaction` reads it.
    @FieldMixin
    private ITransaction $fr$transaction;
    // Typed as Object with no checks, so the getter returns exactly what was last passed to the
    // setter.
    @FieldMixin
    private Object $fr$parentContext;

    @MixinMethod
    public ITransaction $fr$getTransaction() {
        return this.$fr$transaction;
    }

    @MixinMethod
    public void $fr$setTransaction(final ITransaction pTransaction) {
        this.$fr$transaction = pTransaction;
    }

    // Only the target's field name is given, and the body is abstract, so the value is read from
    // that field of the tag instance.
    @FieldGetter("url")
    public abstract String $fr$getUrl();

    @FieldGetter("method")
    public abstract short $fr$getMethod();

    @FieldGetter("charset")
    public abstract String $fr$getCharset();

    @FieldGetter("compression")
    public abstract boolean $fr$getCompression();

    @FieldGetter("port")
    public abstract int $fr$getPort();

    @FieldGetter("proxyserver")
    public abstract String $fr$getProxyServer();

    @FieldGetter("proxyport")
    public abstract int $fr$getProxyPort();

    // Placeholder body; the generated dynamic field getter supplies the value.
    @DynamicFieldGetter(value = "redirect", shouldBox = true)
    public Object $fr$getRedirect() {
        return null;
    }

    @FieldGetter("resolveurl")
    public abstract boolean $fr$getResolveUrl();

    @FieldGetter("throwonerror")
    public abstract boolean $fr$getThrowOnError();

    // The field's type is named here because the method returns a plain Object while the field is
    // declared as Lucee's TimeSpan; callers get it untyped.
    @FieldGetter(value = "timeout", fieldType = "lucee/runtime/type/dt/TimeSpan")
    public abstract Object $fr$getTimeout();

    @FieldGetter("useragent")
    public abstract String $fr$getUseragent();

    @FieldGetter("username")
    public abstract String $fr$getUsername();

    @FieldGetter("result")
    public abstract String $fr$getResult();

	@FieldGetter("getAsBinary")
	public abstract short $fr$getAsBinary();

    @MixinMethod
    public Object $fr$getParentContext() {
        return $fr$parentContext;
    }

    @MixinMethod
    public void $fr$setParentContext(final Object pParentContext) {
        $fr$parentContext = pParentContext;
    }

    // Instances are used through this interface, so a getter added above also needs a matching
    // declaration here to be callable that way.
    public static interface $fr$ILuceeHTTPMixin {
        public ITransaction $fr$getTransaction();

        public void $fr$setTransaction(final ITransaction pTransaction);

        public String $fr$getUrl();

        public short $fr$getMethod();

        public String $fr$getCharset();

        public boolean $fr$getCompression();

        public int $fr$getPort();

        public String $fr$getProxyServer();

        public int $fr$getProxyPort();

        public Object $fr$getRedirect();

        public boolean $fr$getResolveUrl();

        public boolean $fr$getThrowOnError();

        public Object $fr$getTimeout();

        public String $fr$getUseragent();

        public String $fr$getUsername();

        public String $fr$getResult();

    	public short $fr$getAsBinary();

        /**
         * Pairs with `$fr$getParentContext`; both act on the `$fr$parentContext` field added
         * above.
         */
        public void $fr$setParentContext(final Object parentContext);
    
        public Object $fr$getParentContext();
    }
}
