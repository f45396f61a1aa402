package oz.framework.repositoryex;

/**
 * 리포지토리 아답터.
 */
public interface IOZRepository {
}
