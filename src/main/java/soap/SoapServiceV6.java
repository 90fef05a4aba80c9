package soap;

/**
 * CMS protocol version 6 (see SoapService for what each version offers).
 */
public class SoapServiceV6 extends SoapService {
    public SoapServiceV6(String xmdsUrl, int legacy, String serverKey) {
        super(xmdsUrl, legacy, serverKey);
    }

    @Override
    public int getVersion() {
        return 6;
    }
}
