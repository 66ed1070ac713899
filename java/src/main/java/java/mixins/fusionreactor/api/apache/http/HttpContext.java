/*
 * Abstract template for classes that implement the named HttpContext interface inside the given
 * package restraint. The two FieldMixin fields and the MixinMethod accessors let each context
 * object carry a transaction and a parent context. $fr$getResponse reads the "http.response"
 * attribute through getAttribute. IFRHttpContext is the interfaceType listing these five
 * accessors, so callers can reach them on a matched object.
 */
package java.mixins.fusionreactor.api.apache.http;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;

@ClassMatcher(
	implementz = "org/apache/http/protocol/HttpContext",
	packageRestraint="org/apache/http",
	interfaceType = HttpContext.IFRHttpContext.class,
	systemKey = "fr.mixin.apache.http.httpcontext"
)
public abstract class HttpContext {

	@FieldMixin
	private ITransaction $fr$transaction;
	@FieldMixin
	private Object $fr$parentContext;

	/**
	 * Returns null in this body. $fr$getResponse relies on whatever getAttribute returns at run
	 * time.
	 */
	public Object getAttribute(String id) {
			return null;
	}

	@MixinMethod
	(mappings = {
		@Mapping(oldName="java/mixins/fusionreactor/api/httpclient/HttpResponse$IFRHttpResponse", newName="org/apache/http/HttpResponse")
	})
	public HttpResponse.IFRHttpResponse $fr$getResponse() {
		// A missing attribute comes back as null, since casting null succeeds. An attribute of
		// another type throws ClassCastException.
		return (HttpResponse.IFRHttpResponse) getAttribute("http.response");
	}

	@MixinMethod 
	public void $fr$setTransaction(ITransaction transaction) {
		// Plain field store with no copying or validation, so a later set overwrites an earlier
		// transaction.
		$fr$transaction = transaction;
	}

	@MixinMethod 
	public ITransaction $fr$getTransaction() {
		return $fr$transaction;
	}

	@MixinMethod 
	public void $fr$setParentContext(Object parentContext) {
		$fr$parentContext = parentContext;
	}

	@MixinMethod 
	public Object $fr$getParentContext() {
		return $fr$parentContext;
	}

	/**
	 * Must declare exactly the MixinMethod signatures above, because ClassMatcher names it as the
	 * interfaceType.
	 */
	public interface IFRHttpContext {
		HttpResponse.IFRHttpResponse $fr$getResponse();
		ITransaction $fr$getTransaction();
		void $fr$setTransaction(ITransaction transaction);
		Object $fr$getParentContext();
		void $fr$setParentContext(Object parentContext);
	}
}
