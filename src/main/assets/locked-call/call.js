'use strict';
// The lock-screen call page: speaks LockedCallRpc's protocol through TalrerixIncoming.request(id,
// action, body) and gets each reply through TalrerixCallClient.receive(envelope).
(() => {
  const waiting = new Map();
  let sequence = 0;
  let peer = null;
  let local = null;
  let camera = null;
  let speakerOn = false;
  let active = false;
  let mode = 'audio';
  // The video upgrade this side takes part in: its id, who offered it (local or peer) and how far
  // it got (asking, prepared, offered, answered, committed).
  let upgrade = null;
  // The peer's pending upgrade while the user has not chosen yet.
  let offered = null;
  // The last ICE restart revision answered; each one is answered once.
  let restartRevision = 0;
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
    active = false;
    [local, camera].forEach((stream) => { if (stream) stream.getTracks().forEach((track) => track.stop()); });
    if (peer) peer.close();
    call('end').catch(() => {}).finally(() => window.TalrerixIncoming.request('close', 'close', '{}'));
  }

  function showControls() {
    const video = element('video');
    video.disabled = !active || mode === 'video' || (upgrade !== null && upgrade.stage !== 'offered');
    video.textContent = upgrade && upgrade.stage === 'offered' ? 'Отменить видео' : 'Видео';
    element('offer').hidden = offered === null;
    if (!active) return;
    if (peer.iceConnectionState === 'failed') status('Восстанавливаем связь…');
    else if (offered) status('Собеседник предлагает видео');
    else if (upgrade && upgrade.stage === 'offered') status('Ждём ответа на видео');
    else status(mode === 'video' ? 'Идёт видеозвонок' : 'Идёт разговор');
  }

  async function answer() {
    const prepared = await call('prepare');
    element('name').textContent = prepared.call.name;
    mode = prepared.call.mode;
    status('Соединяем…');
    if (!(await call('media')).confirmed) throw new Error('MEDIA_UNAVAILABLE');
    local = await navigator.mediaDevices.getUserMedia({ audio: true, video: mode === 'video' });
    peer = new RTCPeerConnection(prepared.configuration);
    local.getTracks().forEach((track) => peer.addTrack(track, local));
    peer.ontrack = (event) => { element('remote').srcObject = event.streams[0]; };
    peer.oniceconnectionstatechange = () => {
      if (peer.iceConnectionState === 'failed') call('restart', { action: 'request' }).catch(() => {});
      showControls();
    };
    await peer.setRemoteDescription({ type: 'offer', sdp: prepared.call.offerSdp });
    await peer.setLocalDescription(await peer.createAnswer());
    await call('accept', { sdp: peer.localDescription.sdp });
    active = true;
    showControls();
    element('speaker').disabled = false;
    element('minimize').disabled = false;
    window.TalrerixAvatar.show(call);
    await call('restart', { action: 'advertise' }).catch(() => {});
    follow();
  }

  // Polls the call's view and its ICE restart every 2 seconds while the call is active.
  async function follow() {
    try {
      const view = await call('state');
      if (view.status !== 'active') {
        active = false;
        status('Звонок завершён');
        return;
      }
      mode = view.mode;
      if (view.videoUpgrade) await videoChanged(view.videoUpgrade);
      const { restart } = await call('restart', { action: 'read' });
      if (restart && restart.revision > restartRevision) await answerRestart(restart);
    } catch (ignored) {
      // Tried again on the next round.
    }
    showControls();
    if (active) setTimeout(follow, 2000);
  }

  async function answerRestart(restart) {
    restartRevision = restart.revision;
    peer.setConfiguration(await call('restart_configuration'));
    await peer.setRemoteDescription(restart.offer);
    await peer.setLocalDescription(await peer.createAnswer());
    await call('restart', { action: 'answer', revision: restart.revision, sdp: peer.localDescription.sdp });
  }

  // Follows the upgrade the server holds: the peer's answer to ours, the peer's commit of its own,
  // its end on the other side, or a new offer from the peer.
  async function videoChanged(video) {
    if (upgrade && upgrade.id === video.id) {
      if (video.status === 'answered' && upgrade.stage === 'offered') {
        upgrade.stage = 'answered';
        await commitVideo(video).catch(abortVideo);
      } else if (video.status === 'committed' && upgrade.from === 'peer' && upgrade.stage === 'answered') {
        upgrade.stage = 'committed';
        await videoMedia('commit').catch(abortVideo);
      } else if (['rejected', 'cancelled', 'expired', 'aborted'].includes(video.status)) {
        await endVideo('abort');
      } else if (video.status === 'audio_fallback') {
        await endVideo('fallback');
      }
    } else if (!upgrade && video.from === 'peer' && video.status === 'pending') {
      offered = video;
    }
    if (offered && (offered.id !== video.id || video.status !== 'pending')) offered = null;
  }

  async function videoMedia(phase) {
    if (!(await call('video_media', { upgrade: upgrade.id, phase })).confirmed) throw new Error('VIDEO_MEDIA_UNAVAILABLE');
  }

  // Camera permission, the native video media and the camera track, in that order.
  async function startCamera() {
    if (!(await call('video_permission')).granted) throw new Error('CAMERA_DENIED');
    await videoMedia('prepare');
    upgrade.stage = 'prepared';
    camera = await navigator.mediaDevices.getUserMedia({ video: true });
  }

  // The camera goes out on the call's video transceiver once there is one: the peer's offer or an
  // earlier upgrade made it.
  async function sendCamera() {
    const track = camera.getVideoTracks()[0];
    const transceiver = peer.getTransceivers().find((item) => item.receiver.track.kind === 'video' && item.mid !== null);
    if (!transceiver) return peer.addTrack(track, camera);
    transceiver.direction = 'sendrecv';
    await transceiver.sender.replaceTrack(track);
  }

  async function offerVideo() {
    upgrade = { id: 'v' + Date.now().toString(36) + Math.random().toString(36).slice(2, 8), from: 'local', stage: 'asking' };
    showControls();
    await startCamera();
    await sendCamera();
    await peer.setLocalDescription(await peer.createOffer());
    await call('video', { action: 'video_offer', upgrade: upgrade.id, sdp: peer.localDescription.sdp });
    upgrade.stage = 'offered';
    showControls();
  }

  async function commitVideo(video) {
    await peer.setRemoteDescription(video.answer);
    await call('video', { action: 'video_commit', upgrade: video.id });
    upgrade.stage = 'committed';
    await videoMedia('commit');
  }

  async function acceptVideo() {
    const video = offered;
    offered = null;
    upgrade = { id: video.id, from: 'peer', stage: 'asking' };
    showControls();
    await startCamera();
    await peer.setRemoteDescription(video.offer);
    await sendCamera();
    await peer.setLocalDescription(await peer.createAnswer());
    await call('video', { action: 'video_answer', upgrade: video.id, sdp: peer.localDescription.sdp });
    upgrade.stage = 'answered';
  }

  // Stops the camera and tells the native side; the upgrade is over either way.
  async function endVideo(phase) {
    if (!upgrade) return;
    if (camera) camera.getTracks().forEach((track) => track.stop());
    camera = null;
    // An offer that was never settled is taken back, so the next negotiation starts from stable.
    if (peer.signalingState !== 'stable') await peer.setLocalDescription({ type: 'rollback' }).catch(() => {});
    if (upgrade.stage !== 'asking') await videoMedia(phase).catch(() => {});
    upgrade = null;
    showControls();
  }

  // After a failure on this side the server is told while it still holds the upgrade: a committed
  // one falls back to audio, an offered or answered one is aborted.
  async function abortVideo() {
    if (!upgrade) return;
    const { id, from, stage } = upgrade;
    if (stage === 'committed') await call('video', { action: 'video_fallback', upgrade: id }).catch(() => {});
    else if (from === 'peer' || stage === 'offered' || stage === 'answered') {
      await call('video', { action: 'video_abort', upgrade: id }).catch(() => {});
    }
    await endVideo(stage === 'committed' ? 'fallback' : 'abort');
    status('Видео не включилось');
  }

  element('speaker').addEventListener('click', async () => {
    const { route } = await call('speaker', { enabled: !speakerOn });
    speakerOn = route === 'speaker';
    element('speaker').setAttribute('aria-pressed', String(speakerOn));
  });
  element('video').addEventListener('click', () => {
    if (!upgrade) offerVideo().catch(abortVideo);
    else if (upgrade.stage === 'offered') {
      call('video', { action: 'video_cancel', upgrade: upgrade.id }).catch(() => {}).then(() => endVideo('abort'));
    }
  });
  element('accept-video').addEventListener('click', () => acceptVideo().catch(abortVideo));
  element('decline-video').addEventListener('click', () => {
    const video = offered;
    offered = null;
    showControls();
    call('video', { action: 'video_reject', upgrade: video.id }).catch(() => {});
  });
  element('minimize').addEventListener('click', () => call('minimize').catch(() => {}));
  element('end').addEventListener('click', hangUp);
  answer().catch(() => {
    status('Не удалось ответить на звонок');
    hangUp();
  });
})();
