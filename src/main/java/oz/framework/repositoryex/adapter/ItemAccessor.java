package oz.framework.repositoryex.adapter;

/**
 * 아이템 접근 컴포넌트.
 */
public interface ItemAccessor {
}
