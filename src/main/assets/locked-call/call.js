'use strict';
// The lock-screen call page: speaks LockedCallRpc's protocol through TalrerixIncoming.request(id,
// action, body) and gets each reply through TalrerixCallClient.receive(envelope).
(() => {
  const waiting = new Map();
  let sequence = 0;
  let peer = null;
  let local = null;
  let speakerOn = false;
  const element = (id) => document.getElementById(id);
  const status = (text) => { element('status').textContent = text; };

  function call(action, body) {
    return new Promise((resolve, reject) => {
      const id = 'r' + (++sequence);
      waiting.set(id, { resolve, reject });
      window.TalrerixIncoming.request(id, action, JSON.stringify(body || {}));
    });
  }

  window.TalrerixCallClient = {
    receive(envelope) {
      const waiter = waiting.get(envelope.id);
      if (!waiter) return;
      waiting.delete(envelope.id);
      if (envelope.ok) waiter.resolve(envelope.data);
      else waiter.reject(new Error(envelope.reason));
    },
  };

  function hangUp() {
    if (local) local.getTracks().forEach((track) => track.stop());
    if (peer) peer.close();
    call('end').catch(() => {}).finally(() => window.TalrerixIncoming.request('close', 'close', '{}'));
  }

  async function answer() {
    const prepared = await call('prepare');
    element('name').textContent = prepared.call.name;
    status('Соединяем…');
    if (!(await call('media')).confirmed) throw new Error('MEDIA_UNAVAILABLE');
    local = await navigator.mediaDevices.getUserMedia({ audio: true, video: prepared.call.mode === 'video' });
    peer = new RTCPeerConnection(prepared.configuration);
    local.getTracks().forEach((track) => peer.addTrack(track, local));
    peer.ontrack = (event) => { element('remote').srcObject = event.streams[0]; };
    await peer.setRemoteDescription({ type: 'offer', sdp: prepared.call.offerSdp });
    await peer.setLocalDescription(await peer.createAnswer());
    await call('accept', { sdp: peer.localDescription.sdp });
    status('Идёт разговор');
    element('speaker').disabled = false;
    window.TalrerixAvatar.show(call);
  }

  element('speaker').addEventListener('click', async () => {
    const { route } = await call('speaker', { enabled: !speakerOn });
    speakerOn = route === 'speaker';
    element('speaker').setAttribute('aria-pressed', String(speakerOn));
  });
  element('end').addEventListener('click', hangUp);
  answer().catch(() => {
    status('Не удалось ответить на звонок');
    hangUp();
  });
})();
