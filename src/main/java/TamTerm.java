/**
 * TamTerm を実行する起動クラスでデフォルトパッケージディレクトリ直下に必要
 * このクラスそのものを java クラス上でパッケージ指定するとそのアプリケーション名とパッケージ名がかならず同じでないといけなくなるのでこのように直接実行形式にする
 * 
 */
public final class TamTerm {

	/**
	 * 実行エントリポイント
	 * @param args
	 */
	public static void main(String args[]) {
		// Delegates to the packaged entry point so the launcher itself can stay in the default
		// package.
		jp.talrovo.tamterm.TamTerm.main(args);
	}

}
